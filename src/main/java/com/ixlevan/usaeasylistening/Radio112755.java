/*
 * Shows one radio station's playlist and drives playback through a bound AudioService, reacting to
 * its local broadcasts to keep the play, pause, title and time controls current. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Radio112755_PlaylistManager service, which reports back through broadcasts that swap in the new
 * Playlist and hand it to AudioService. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every start has a
 * matching stop. Row context menus lead to setting sounds through a write-settings then
 * storage-permission chain, sharing, cache downloads, and a track-info dialog filled by background
 * tasks. The pendingRequestCode and pendingItemId pair carries one ringtone request across those
 * dialogs and callbacks.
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
 * Implements the adapter's item-click and context-menu listeners so the row adapter reports taps
 * and menu creation back here, and View.OnClickListener so the inflated control buttons all route
 * into onClick.
 */
public class Radio112755 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Static so every instance shares one checker; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Keys in the activity-private preferences from getPreferences: savePlaylistState writes all
	 * three, and refreshList reads LIST_INDEX back to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Prefix of the playlist path given to every PlaylistExpander built here, joined with "/" to
	 * the fixed playlist name.
	 */
	private static final String PLAYLIST_DIR = "Radio112755";
	/**
	 * File name the playlist manager is told to load, save and expand into, so all three actions
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio112755_playlist.json";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the maximum age when loading; onCreate passes
	 * 0 instead when a track-info dialog was showing or a fetch was pending.
	 */
	private static final long REFRESH_DELAY = 24 * 60 * 60 * 1000;		// 24 hours
	/**
	 * Ids for the managed dialogs: onCreateDialog builds each once, onPrepareDialog refills them
	 * on every showDialog, and removeDialog discards one so it is rebuilt.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_STREAM_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult reacts only to this code
	 * before passing everything to super.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Swatch colour last applied to the controls background by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; saved in instance state and compared against the no_track
	 * string to decide when to blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache connection's connect and disconnect callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; null until connected, and every cache action below checks it and
	 * otherwise falls back to sending an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcast manager used to register and unregister all receivers in onStart and onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View inflated for the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Dialog content kept in fields rather than in the dialog so onSaveInstanceState can store it
	 * and onCreate can restore it after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; saved as a parcelable, and a non-null value on restore
	 * makes onCreate request a playlist load with maximum age 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Kept in instance state as well, so a recreated activity still skips the stats request for
	 * that stream.
	 */
	volatile String lastBadHtml;		// stream whose listener stats could not be fetched
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item from the options menu; null when the menu has not been built or the
	 * refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for playlists that are loaded or
	 * expanded by the manager.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should show content; cleared by its OK button and by
	 * cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; may be the same object the audio service holds after
	 * onServiceConnected or syncServicePlaylist.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheStatusTracker;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
	 * fallback passes it to StationNames.getName.
	 */
	int accentColor = -1;
	/**
	 * With pendingItemId, carries one ringtone-type request (1, 2 or 3) and its row index across
	 * permission dialogs and results; -1 in both means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerPreference = PlayerType.STREAM;
	/**
	 * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * ARGB value with alpha 0xDF on white; applyToolbarColors replaces it with a theme or palette
	 * colour.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarTextColorAlt = 0xdfffffff;
	/**
	 * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
	 * before the connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
	 * of onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Next visibility for the blinking time view; flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, and used to move background task results
	 * onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * whichever of onServiceConnected or refreshList sees both playlist and service first.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected (final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service; the null checks below cover a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Does nothing unless the service is already playing this playlist.
			refreshPlaybackUi();
			// When this playlist is paused in the service, start the blinker so the time view
			// flashes to show the paused state.
			if ((audioService != null) && Radio112755.this.isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes ours, with auto-play off so
				// handing it over does not start a track.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// now that activity is started, update the playlist in the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// use multiple references to same playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// there may be new status info for items in playlist, so update them in the adapter also
					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play only when the service is stopped, or paused on another playlist; e.g.
				// paused on this same list gives false, so a resume is not overridden by a restart
				// at track 0.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the intent wins over the generic start; both flags are
				// cleared so a later reconnection does not restart playback.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override public final void onServiceDisconnected (final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected (final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Switches the cache to the shared file first, then folds this activity's own cache
			// file into it.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112755_cache.dat");
		}

		@Override public final void onServiceDisconnected (final ComponentName name) {
			// Dropping cacheStatusTracker here means nothing keeps tracking status against a
			// disconnected cache.
			cacheBound = false;
			cacheStatusTracker = null;
		}
	};

	/**
	 * Reconciles cache entries for every playlist item with files on disk and with the audio
	 * service's playback state, returning a Boolean of whether anything changed; the activity
	 * field must be set before execute, since doInBackground reads all state through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio112755 activity;

		@Override protected final Object doInBackground (final Object[] params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both settings are read once per run, so a change mid-run applies only on the
				// next run.
				boolean useExternalCache = CacheSettings.isCacheEnabled();
				boolean downloadInBackground = CacheSettings.isAutoDownloadEnabled();	// download cached audio files in background

				if (activity.audioService != null) {
					// When the service plays another playlist, playerItem is the AudioItem.empty()
					// placeholder, so no item in this list counts as current.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playerItem = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					// Checking isCancelled in the loop lets onStop's cancel end the pass between
					// items.
					for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(playerItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag is cleared when the cache is disabled, the
								// entry has no file name, or the file no longer exists on disk.
								if (cacheItem.downloaded) {
									if (!useExternalCache || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
										// the cached file is not usable anymore, so reset this flag
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// make sure the file still exists
									if (!useExternalCache || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted only when background downloading
								// is enabled and the item is downloadable and not a live stream.
								if (downloadInBackground && (state == CacheItem.CacheState.QUEUED)) {
									// restart downloads of items left in the queued state
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// set item status to match the audio service if it is currently playing this item
							if (playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else continue;
								activity.audioCacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				} else {
					int numItems = activity.playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!useExternalCache || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
										// the cached file is not usable anymore, so reset this flag
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// make sure the file still exists
									if (!useExternalCache || (activity.audioCacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		/**
		 * The adapter is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override protected final void onPostExecute (final Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue() && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled () {
		}
	}

	// blinks the current time view
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override public final void run () {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position each second; -1 means no position and shows "0:00". It reposts
	 * itself only while playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run () {
			if (audioService != null) {
				// progressBar is only looked up in the Stopped broadcast handler and is cleared in
				// onStop, so the second branch posts on the time view instead.
				if (progressBar != null) {
					int pos = audioService.getPosition();
					int negOne = -1;
					if (pos != negOne) {
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos2 = audioService.getPosition();
					int negOne2 = -1;
					if (pos2 != negOne2) {
						setCurrentTimeText(TimeFormatter.format(pos2));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Joins title and available details, e.g. title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; remote items get " " plus the URI appended. With no title the URI
	 * alone is used, and the whole text is wrapped in the listening_to string.
	 */
	private String buildShareText (final AudioItem item) {
		String value = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) title = title + ", " + album;
						if (haveYear) title = title + ", " + year;
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear) title = title + ", " + year;
					} else if (haveYear) title = title + year;
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				value = title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					value = item.uri;
				}
			}
		}
		// An empty value yields exactly listening_to with "", which both share paths compare
		// against to substitute the station name.
		return getString(R.string.listening_to, value);
	}

	/**
	 * Stores the request first so the permission callbacks can find it. If storage permission is
	 * missing it asks, after an explanation dialog when Android advises one, and the result
	 * arrives in onRequestPermissionsResult; if already granted it acts at once.
	 */
	private void requestSaveAsPermission (final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick (final DialogInterface dialog, final int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Radio112755.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								}
								break;

								// Cancel, or any other button, clears the pending request so a
								// later result does not act on it.
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingItemId = -1;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						// Back or a touch outside the dialog also drops the pending request.
						@Override public void onCancel (DialogInterface arg0) {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio112755.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1: {
					saveAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					saveAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					saveAsSound(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			// Cleared here because no permission callback will follow on this path.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file, passing the maximum age
	 * in milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist (final long maxAgeMillis) {
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.LOAD", null, this, Radio112755_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void showTrackInfo (final AudioItem item, final ListenerStats stats) {
		// can be called from a background thread, so invoke this stuff on the UI thread
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) handler.post(new Runnable() {
			@Override public final void run () {
				removeDialog(DIALOG_FETCHING_STREAM_INFO);
				String title;
				String description;
				// Missing stats, or the shared ListenerStats.empty() instance, give a title-only
				// dialog without the stats block.
				if ((stats != null) && (stats != ListenerStats.empty())) {
					String systemNewline = System.getProperty("line.separator");
					title = item.title;
					// A song title from the stats follows the item title after a blank line.
					if (stats.getSongTitle().length() > 0) {
						title += systemNewline + systemNewline + stats.getSongTitle();
					}
					// Status reads online for any non-zero status, then current and unique
					// listeners, peak, maximum and bitrate, one per line.
					description = ((stats.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + systemNewline;
					description += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + systemNewline;
					description += getString(R.string.metadata_peak_listeners, stats.peakListeners) + systemNewline;
					description += getString(R.string.metadata_max_listeners, stats.maxListeners) + systemNewline;
					description += getString(R.string.metadata_bitrate, stats.bitrate);
				} else {
					title = item.title;
					description = "";
				}
				Radio112755.this.trackInfoTitle = title;
				Radio112755.this.trackInfoShoutcast = description;
				// Artist, album and year are blanked so onPrepareDialog hides those rows for
				// streams.
				Radio112755.this.trackInfoArtist = "";
				Radio112755.this.trackInfoAlbum = "";
				Radio112755.this.trackInfoYear = "";
				Radio112755.this.trackInfoDescription = item.description;

				// since description may be long, start at top when showing
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				Radio112755.this.showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * The same listener serves OK and Cancel; callers tell them apart by the which argument.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist (possibly the same
	 * object), then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it back. Menu
	 * callers pass null to skip the toast.
	 */
	private void setShuffleMode (final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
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
	 * Unlike shuffle, the service is told through setRepeatMode. The REPEAT_MODE value is
	 * reapplied whenever the manager delivers a loaded or expanded playlist.
	 */
	private void setRepeatMode (final Playlist.RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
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
	 * Exactly one of play and pause is visible; playback of another playlist counts as not
	 * playing, so this screen offers play.
	 */
	private void updatePlayPauseButtons (boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	// true unless this stream's stats recently failed to load
	private boolean isNewHtml (String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * On OK opens the system screen that lets this package write settings; onActivityResult
	 * continues the chain with requestSaveAsPermission once writing is allowed.
	 */
	private void requestWriteSettingsPermission (final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public void onClick (final DialogInterface dialog, final int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel (DialogInterface arg0) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			}
		);
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast (String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the text colour of the toolbar theme; with no such theme the previous
	 * toolbarTextColor stays. The chosen colour tints the play, pause and stop icons with SRC_IN
	 * and colours the title and time text.
	 */
	private void applyToolbarColors (int primaryTextColor) {
		if (primaryTextColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarTextColor = primaryTextColor;
			}
		} else toolbarTextColor = primaryTextColor;
		toolbarTextColorAlt = toolbarTextColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTextColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows its own toast. Only then does
	 * SetRingtoneService get the item, folder and type.
	 */
	private void saveAsSound (final int itemId, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText (final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The playlist's current index is set before the service gets the playlist, so the service
	 * sees the new position. Clearing trackTitleView makes refreshPlaybackUi read the now-playing
	 * text again; if not yet bound, the same play intent is used to bind.
	 */
	private void playTrack (final int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(index)) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is set even when the view cannot be found, so the title survives recreation.
	 */
	private void setTrackTitle (final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (final int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	private static String getAnalyticsEventName () {
		// Always evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The baseline playlist carries path, saved shuffle mode and repeat OFF but no tracks; it is
	 * handed to the manager through its static setter before the EXPAND intent starts. The
	 * resource arrays and SAVE_AFTER_EXPANDING go with the intent, and completion arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist () {
		Intent intent = new Intent("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112755_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_DIR + "/" + "radio_playlist_485542_504518_112755";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// send this playlist as a baseline that will be expanded
		Radio112755_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112755_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112755_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112755_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112755_track_types);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// show that a refresh is in progress
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the index saved by savePlaylistState (0 by default).
	 */
	private void refreshList () {
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null) {
			// create new adapter since we don't have one yet
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112755));
		} else {
			// notify previous adapter of new playlist contents
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Same auto-play rule as onServiceConnected; with no service yet, the requests wait for
		// the connection.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);		// start at first track if nothing else requested
				}
			} else return;
			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preferences file rather than getPreferences, so these settings are shared with any
	 * code opening the same name.
	 */
	private SharedPreferences getPrefs () {
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins; valueOf throws IllegalArgumentException on an unknown name. Without one
	 * it falls back to the playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode () {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, -1 becoming 0, plus the playlist's player state and
	 * current index.
	 */
	private void savePlaylistState () {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt(CURRENT_TRACK, currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist () {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime permission is needed, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null manager counts as telephony present; PHONE_TYPE_NONE, as on a device without a phone
	 * radio, gives false.
	 */
	private boolean hasTelephony () {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * When the menu is not built yet, startProgressWhenReady records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = (refreshItem == null);
	}

	private void hideRefreshAction () {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Only when the service plays this playlist. The title is set only when trackTitleView is
	 * null, which playTrack and onStop arrange, so it is not rewritten on every call.
	 */
	private void refreshPlaybackUi () {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
				// Starts the once-a-second updater only while playing.
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// notify PlaylistManager that changes need to be saved
	private void savePlaylist () {
		// The playlist is handed over through the static setter before the SAVE intent starts.
		Intent saveIntent = new Intent("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.action.SAVE", null, this, Radio112755_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio112755_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// brings the service's playlist state in line with a freshly loaded playlist
	private void syncServicePlaylist (final Playlist newPlaylist) {
		// With no service playlist the new one is simply installed. A service playlist that is a
		// different playlist altogether is left alone. For the same playlist, the service's
		// current track is located in the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int lastKnownCurrentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched by equality, then by URI, e.g. index -1
					// with current URI U found at row 5 gives 5.
					if ((lastKnownCurrentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(lastKnownCurrentIndex), audioService.getCurrentItem())) {
						// look for the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							lastKnownCurrentIndex = newPlaylist.indexOf(currentItem);
							if (lastKnownCurrentIndex == -1) {
								lastKnownCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							lastKnownCurrentIndex = -1;
						}
					}
					// An index that matches nothing leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(lastKnownCurrentIndex)) {
						newPlaylist.setCurrentIndex(lastKnownCurrentIndex);
					}
				}
				// Copies the service's playback state so rows for the new playlist show the right
				// state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override public final void onItemClick (final int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group id names the action and item id carries the row position, which onContextItemSelected
	 * uses as the playlist index; the track-info entry is added only for a real item.
	 */
	@Override public final void onCreateItemContextMenu (final ContextMenu menu, final int pos) {
		if ((playlist != null) && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with a phone radio, matching saveAsSound's
			// check.
			if (canSetRingtone && hasTelephony()) menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			if (canSetNotificationSound) menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			if (canSetAlarmSound) menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			if (canShare) menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	@Override protected String getActivityTitleForAnalytics () {
		return getString(R.string.Radio112755_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics () {
		return "Radio";
	}

	@Override protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override public String[] getParentClassNamesArray () {
		// Candidate parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity () {
		return false;
	}

	@Override protected boolean isParentReachable () {
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled () {
		return true;
	}

	/**
	 * A write-settings grant resumes the pending request through requestSaveAsPermission; a
	 * refusal drops it. Other codes only reach super.
	 */
	@Override protected void onActivityResult (final int requestCode, final int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
					requestSaveAsPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed () {
		super.onBackPressed();
	}

	@Override public void onClick (final View view) {
		if (view == null) return;
		switch (view.getId()) {
			// Play hands over the playlist and plays its current index, 0 without a playlist.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			// While the service plays this list, previous and next go to the service; otherwise
			// only the playlist's position moves, and rows are redrawn so the highlight follows.
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
				}
			}
			break;
		}
	}

	@Override public boolean onContextItemSelected (final MenuItem item) {
		int itemId = item.getItemId();
		// Menu items with no row id belong to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {	// set as ringtone
				if (canSetRingtone) {
					// Writing settings is asked for first; only after that the storage permission.
					if (canWriteSettings()) {
						requestSaveAsPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
			}
			break;

			case 2: {	// set as notification sound
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						requestSaveAsPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
			}
			break;

			case 3: {	// set as alarm sound
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						requestSaveAsPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
			}
			break;

			case 4: {	// share
				if (canShare) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemId);
						if (item2 != null) {
							String shareString = buildShareText(item2);
							// An empty share text is replaced by the station's name.
							if (shareString.equals(getString(R.string.listening_to, ""))) shareString = getString(R.string.listening_to, StationNames.getName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			case 6: {	// track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						item2.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog, which reads pendingTrack
						// when the progress dialog is shown.
						pendingTrack = item2;
						showDialog(DIALOG_FETCHING_STREAM_INFO);
					}
				}
			}
			break;

			case 11: {	// download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					// Only downloadable items that are not live streams can be downloaded and
					// played.
					if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Two separate codes from RequestCodes.next keep these two PendingIntents
						// from matching each other or earlier ones, since matching PendingIntents
						// with the same code are shared.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						String mediaTitle = item2.title;
						Intent originalPlayIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY", null, this, AudioService.class);
						originalPlayIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemId);
						originalPlayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) originalPlayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", currentPlaylist.id);
						originalPlayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112755_PlaylistManager.getActionPrefix());
						if ((mediaTitle != null) && !mediaTitle.isEmpty()) originalPlayIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", mediaTitle);
						// The nested load intent lets the audio service have this playlist loaded
						// again when the play intent fires.
						Intent audioServiceResumeIntent = Radio112755_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
						originalPlayIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), audioServiceResumeIntent, 0));
						final PendingIntent piPlay = PendingIntent.getService(this, requestCode, originalPlayIntent, 0);
						if (piPlay != null) {
							// A bound cache service gets the play intent directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries it.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, piPlay);
							} else {
								Intent initCacheIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								initCacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
								initCacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
								initCacheIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", piPlay);
								startService(initCacheIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;

			case 12: {	// download in background
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// A bound cache downloads directly; otherwise the cache service is started
						// with a DOWNLOAD intent and AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item2.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;

			case 13: {	// cancel download
				// Cancel works only through a bound cache service.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
			}
			break;

			case 14:
			case 15: {	// play
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 16: {	// pause
				// Pause and stop act only when the row is the current item of the playlist the
				// service is playing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(sendIntent);
				}
			}
			break;

			case 17: {	// stop
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(sendIntent);
				}
			}
			break;

			case 18: {	// reset playback position
				if ((audioService != null) && (playlist != null)) {
					boolean okToResumeList = false;
					// For the current item playback is stopped before its saved progress is reset
					// to 0; for other rows only the progress is reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						okToResumeList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						okToResumeList = true;
					}
					if (okToResumeList) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: {	// remove from cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemId);
					if (item2 != null) {
						// Bound cache deletes directly; otherwise a DELETE intent is sent.
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(item2.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override public void onCreate (Bundle savedInstanceState) {
		// The controls stub must be inflated before the play, pause and stop buttons can be found
		// below.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio112755_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of NO_ID keeps the stub's id on the inflated layout.
			controlsStub.setInflatedId(View.NO_ID);
			// If the controls cannot be inflated the stub is hidden.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) stopButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		// A pending fetch restored from state forces a fresh load with maximum age 0.
		boolean doExpand = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) doExpand = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh launch reads the auto-play extra, so recreation after rotation does not
			// start the track again.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch plays from the start unless it came from the notification.
		this.autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
		// If the manager is already working, no new request is sent; expandability is computed
		// only on a fresh launch, and refresh progress shows only while expanding.
		if (Radio112755_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio112755_track_types, R.array.Radio112755_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio112755_PlaylistManager.isExpanding(this)) showRefreshAction();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio112755_track_types, R.array.Radio112755_track_files);
			// A plain playlist is built at once from the resource arrays; an expandable one is
			// loaded by the manager instead.
			if (!playlistExpandable) {
				// create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_DIR + "/" + "radio_playlist_485542_504518_112755";
				expander = expander.addTracks(this, R.array.Radio112755_track_files, R.array.Radio112755_track_titles, R.array.Radio112755_track_descriptions, R.array.Radio112755_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// now update list in RecyclerView
				refreshList();
			} else {
				needRefreshAction = true;
				long maxAge = REFRESH_DELAY;
				if (showingTrackInfo || doExpand) maxAge = 0;
				loadPlaylist(maxAge);
			}
		}

		// Volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the toolbar colours come from the theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override protected Dialog onCreateDialog (final int id) {
		Dialog dialog;
		switch (id) {
			// This case returns its dialog directly; both OK and cancel clear showingTrackInfo so
			// a saved state does not reopen it.
			case DIALOG_TRACK_INFO: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override public void onClick (final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel (final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}
				).create();
			}

			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// the next showDialog builds it again and onPrepareDialog starts a new fetch.
			case DIALOG_FETCHING_STREAM_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel (final DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_FETCHING_STREAM_INFO);
							}
						}
					}
				);
				dialog = progressDialog;
			}
			break;

			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override public boolean onCreateOptionsMenu (final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is either always shown in the toolbar or removed from the menu.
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
		// Keeps the refresh item only when needed, and shows progress requested before the menu
		// existed.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override protected void onDestroy () {
		// The fetch task is cancelled and the blinker stopped so neither touches this activity
		// after it is destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		progressBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected (final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.refresh: {
				// Saves the scroll position before the refreshed playlist arrives, since
				// refreshList scrolls back to it.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.share: {
				String text = "";
				// The service's now-playing text is used unless empty or equal to no_track; remote
				// tracks add their URI. Without a track the playlist's current item is used, and
				// empty text falls back to the station name.
				if ((audioService != null) && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (text.length() > 0) text = text + " ";
						text = text + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = buildShareText(playlist.getCurrentItem());
				}
				if ((text.length() == 0) || text.equals(getString(R.string.listening_to, ""))) {
					text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			// handled is false so super also receives the shuffle items.
			handled = false;
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			handled = false;
			break;

			case R.id.repeat_mode_off: {
				// Without a playlist the repeat items are passed on to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else handled = false;
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else handled = false;
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else handled = false;
			}
			break;

			default: {
				handled = false;
			}
		}
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	@Override protected void onPause () {
		super.onPause();
		// Saves scroll position and player state each time the screen loses focus.
		savePlaylistState();
		configChanging = false;
	}

	@Override protected void onPrepareDialog (final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on each showDialog: every optional section is hidden when its text is empty, and
		// the scroll restore is posted so it runs after the dialog's layout.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				} else {
					if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (albumHeadingText != null) albumHeadingText.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				} else {
					if (albumHeadingText != null) albumHeadingText.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (yearHeadingText != null) yearHeadingText.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				} else {
					if (yearHeadingText != null) yearHeadingText.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (shoutcastHeadingText != null) shoutcastHeadingText.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeadingText != null) shoutcastHeadingText.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (descriptionHeadingText != null) descriptionHeadingText.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				} else {
					if (descriptionHeadingText != null) descriptionHeadingText.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) scrollView.post(new Runnable() {
							@Override public void run () {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == DIALOG_FETCHING_STREAM_INFO) {
			// The item is captured in a final local so callbacks still have it after pendingTrack
			// is cleared.
			final AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams ask for listener stats unless that URL failed before; a known
				// failure shows the title only without a request.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						ListenerStatsTask streamInfoTask = new ListenerStatsTask(new ListenerStatsTask.LoadCallback() {
							@Override public void onLoaded (final ListenerStats result) {
								showTrackInfo(item, result);
							}
							@Override public void onError (String url, int errorCode) {
								// remember the failing stream so its stats aren't requested again
								lastBadHtml = item.uri;
								showTrackInfo(item, ListenerStats.empty());
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				pendingTrack = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override public void onTrackInfo (final TrackInfo info) {
						// A null info gives null fields; the title then falls back to the item's
						// title.
						final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						trackInfoTask = null;
						pendingTrack = null;
						if (handler != null) handler.post(new Runnable() {
							@Override public final void run () {
								removeDialog(DIALOG_FETCHING_STREAM_INFO);
								trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};
				// Assets are opened from the playlist folder, e.g. folder "audio" and uri "a.mp3"
				// give "audio/a.mp3"; an empty folder uses the uri alone.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog shows what the item itself
						// holds.
						e.printStackTrace();
						// show what is known about the track
						showTrackInfo(item, null);
						return;
					}
				}
				// Any other item has its details read from its URI by StreamInfoTask.
				StreamInfoTask remoteTask = new StreamInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// Removal is posted so it runs after the current showDialog call has returned.
			if (handler != null) handler.post(new Runnable() {
				@Override public final void run () {
					removeDialog(DIALOG_FETCHING_STREAM_INFO);
				}
			});
		}
	}

	@Override public boolean onPrepareOptionsMenu (final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult (final int requestCode,
		final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Only a granted result proceeds, using the row stored in pendingItemId.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override protected void onRestart () {
		super.onRestart();
		// For managed playlists: an expanded status expands again, a saved one reloads with the
		// 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio112755_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(REFRESH_DELAY);
			}
		}
	}

	@Override protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume () {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance () {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState (final Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved so onCreate can request a fresh load.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view so it returns to the same place.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onStart () {
		super.onStart();
		// Each start rereads the player preference.
		playerPreference = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service
			// if it is not running.
			Intent startIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// set up receivers so when activity is active again, we'll get updates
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
			IntentFilter filter = new IntentFilter("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows current playback at once when the service is already bound.
		refreshPlaybackUi();
	}

	@Override protected void onStop () {
		super.onStop();
		// Managed playlists are saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio112755_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

		// Cached view references are dropped so the next start looks them up again.
		trackTitleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	@Override protected void onToolbarSwatchReady (final int swatchColor, final int paletteColor) {
		// A swatch of -1 keeps the current controls background; the palette colour is passed on
		// and -1 there means the theme colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(paletteColor);
	}

	@Override protected void onUserLeaveHint () {
	}

	@Override protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR actions; both are accepted without any
	 * reaction.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// (do nothing)
			} else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
				// (do nothing)
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (final Context context, final Intent intent) {
			String action = intent.getAction();
			// Auto-play is decided against the old playlist before the swap: the service takes the
			// new one only when it had none or was playing the same list. Saved repeat and shuffle
			// modes are applied to the loaded playlist.
			if ("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoPlay = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) autoPlay = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist lastLoadedPlaylist = Radio112755_PlaylistManager.getLoadedPlaylist();
				if (lastLoadedPlaylist != null) {
					playlist = lastLoadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's position and state are synced, rows redrawn, and the result
					// saved back through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so one is built by expanding.
				expandPlaylist();
			} else if ("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as loaded, but without saving, since expanding already saves, and the
				// refresh progress ends.
				boolean autoPlay = false;
				if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) autoPlay = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist lastLoadedPlaylist = Radio112755_PlaylistManager.getLoadedPlaylist();
				if (lastLoadedPlaylist != null) {
					playlist = lastLoadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// (do nothing)
			} else if ("com.ixlevan.usaeasylistening.Radio112755.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (status != null) {
					// An unknown status name makes valueOf throw; only expansion errors end the
					// refresh progress.
					PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
					switch (currentStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
						}
						break;
						case ERROR_EXPANDING: {
							hideRefreshAction();
						}
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (final Context context, final Intent intent) {
		}
	}

	/** Broadcast receiver to receive messages from the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (final Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored so this screen's controls stay
			// untouched.
			if (!isPlayingThisPlaylist()) return;
			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// A stop resets bar, time and buttons and stops the blinker, forcing the time
					// visible since a tick may have hidden it; the title is cleared unless it
					// already reads no_track.
					case Stopped: {
						if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null) progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					}
					break;
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					// Pause shows the play button and starts the blinker.
					case Paused: {
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
					break;
				}
				// Rows are redrawn after every state change so each row shows the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; when stopped with another title showing, new text
				// is blanked instead.
				if ((text == null) || (text.length() == 0)) text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) text = "";
				setTrackTitle(text);
			} else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
				// Errors replace the title until the next now-playing text.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Clears the fetch state the same way showTrackInfo does.
	 */
	void resetTrackInfo()  { trackInfoTask = null; pendingTrack = null; }
	/**
	 * Resets the dialog scroll so the next display starts at the top.
	 */
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
