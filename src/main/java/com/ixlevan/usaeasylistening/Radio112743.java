/*
 * Runs one radio station screen: it shows a playlist in a RecyclerView with play, pause and stop
 * controls, and drives playback through a bound AudioService whose local broadcasts update the
 * title, time, seek bar and row highlighting. The playlist is either built at once from resource
 * arrays or, when expandable, requested from Radio112743_PlaylistManager with LOAD, EXPAND and
 * SAVE intents, and the results come back as broadcasts handled by PlaylistManagerReceiver. The
 * `playlist` and `audioService` fields are shared by every path, and autoplay waits until both
 * exist, whichever of binding or loading finishes last. onCreate builds or requests the list,
 * onStart binds the service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them. Long-press menus add track-info dialogs, sharing, cache actions and a
 * permission flow for setting a track as a ringtone, notification or alarm sound.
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

public class Radio112743 extends AndromoActivity implements View.OnClickListener,  AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; the
	 * "getting" dialog is a progress dialog whose prepare step starts the fetch that later opens
	 * the info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra wherever this screen
	 * hands its playlist to the service.
	 */
	private static final int PLAYER_TYPE_STREAM = 3;

	private static boolean sEnabled = true;
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * -1 means not yet chosen; onCreate replaces it with StationNames.getDefaultId, and the share
	 * actions use it to get a station name when no track text is available.
	 */
	int themeIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state, and the Stopped handling compares it with the no_track string to decide
	 * whether to clear the title.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * binding is set as soon as bindService is called and bound once the connection arrives;
	 * onStart checks both so it never binds twice, and onStop unbinds if either is set.
	 */
	private boolean audioServiceBound = false, audioServiceBinding = false;
    private boolean audioCacheBound;
    private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flipped after each blink tick, so the time view alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Started when the service reports Paused and stopped, with the time view forced visible, on
	 * Preparing, Stopped and Playing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * autoPlayTrack (an index from the launch intent) takes priority over autoPlayPending (play
	 * from track 0). Both are consumed by whichever of onServiceConnected and
	 * refreshPlaylistAdapter first runs with a playlist and a service, and then reset, so a launch
	 * starts playback at most once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Whether the playlist comes from the manager service rather than straight from resources; it
	 * decides whether the refresh menu item is kept and whether the list is saved in onStop.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	private PlaylistLoader audioCacheClient;
	/**
	 * Placeholder until applyToolbarColors runs at the end of onCreate.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarSwatch;
    private int accentColor = -536870913;

	/**
	 * Gate the context menu entries and their handlers. With these starting values only the share
	 * and track-info entries are added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * True while the track-info dialog is open. It is saved in instance state, and when set,
	 * onCreate reloads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose stats came back empty. isNewBadHtml compares against it to
	 * skip fetching stats again for the same stream.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a fetch in progress during
	 * recreation makes onCreate reload the playlist with max age 0.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
	 * scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The later null checks cover a null result from serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// The UI is refreshed on connect, and a service already paused on this playlist starts
			// the blink at once instead of waiting for a Paused broadcast.
			updateNowPlayingUi();
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// nothing more to do without both a playlist and the service
			if (playlist == null) return;
			if (audioService == null) return;

			// compare playlist with audioService's current playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				// Adopting the service's own instance keeps its current index and player state. If
				// the service holds a different non-empty playlist, nothing is handed over and it
				// keeps playing that list.
				if (playlist.isSamePlaylist(servicePlaylist)) {
					// take over the service's playlist
					playlist = servicePlaylist;

					audioService.playerType = PLAYER_TYPE_STREAM;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			else {
				// audio service has empty playlist - send it current playlist
				audioService.setPlaylist(playlist);
	            audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);
			}

			// play track
			boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
			// The flags are cleared even when canAutoPlay is false, so a refused autoplay is not
			// retried later from refreshPlaylistAdapter.
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (canAutoPlay) playTrackAt(0);
				autoPlayPending = false;
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			audioServiceBound = false;
		}
	};
	/**
	 * Reused by showToast, so a new message replaces the text of the visible toast instead of
	 * stacking another.
	 */
	private Toast toast = null;

	/**
	 * Builds the "listening to" sentence for an item. Example: title "Song", album empty, artist
	 * "Band", year "1999" gives "Song (Band, 1999)". With album "LP" too it gives "Song (LP, Band,
	 * 1999)". Remote items add their uri after a space. An item with no title falls back to its
	 * uri, and a null item or one with neither title nor uri yields "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String msg = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String title = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					msg = title + " (";
					if (hasAlbum) {
						msg += album;
						if (hasArtist) {
							msg += ", " + artist;
						}
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasArtist) {
						msg += artist;
						if (hasYear) {
							msg += ", " + year;
						}
					}
					else if (hasYear) {
						msg += year;
					}
					msg += ")";
				} else {
					msg = title;
				}

				if (audioItem.isRemote()) {
					if (msg.length() > 0) msg += " ";
					msg += audioItem.uri;
				}
			}
			else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					msg = audioItem.uri;
				}
			}
		}

		// Only non-empty text is wrapped in R.string.listening_to, so callers can test for "" to
		// choose their own fallback.
		msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
		return msg;
	}

	// hand the loaded playlist to the audio service, keeping its current track
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compared against the activity's `playlist` field, which the receivers have
				// already replaced with newPlaylist before calling. A service list that is neither
				// that instance nor the same list as newPlaylist is left alone: the method returns
				// without handing anything over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// service playlist is not same as activity playlist,
					// get current track from service playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// reports as current. Otherwise the current item is searched in newPlaylist,
					// first by item and then by uri.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							// get selected index from activity playlist
							trackIndex = newPlaylist.indexOf(selectedItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside newPlaylist leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the service's playback state lets the row highlighting show the correct
				// state for the new list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all, in which case the new list is
			// handed over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_STREAM;
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED both replace the playlist, NOT_LOADED
	 * falls back to expanding from resources, and only the ERROR_EXPANDING status changes anything
	 * (it stops the spinner).
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status;

			if ("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playAfterLoad = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Computed before `playlist` is replaced, so it compares the service with the
					// list this screen had before the load.
					playAfterLoad = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the assignment below because getPlaylistMode falls back to
				// `playlist.shuffleMode`; reading it afterwards would take the mode from the
				// freshly loaded list instead of the previous one.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist pl = Radio112743_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// Saving right after a load writes back the list with this screen's repeat and
					// shuffle modes applied.
					savePlaylist();

					// playAfterLoad can only be true when audioService was non-null, so the
					// dereference below is covered; it hands the list over without starting
					// playback.
					if (playAfterLoad) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE_STREAM;
					}

					updateNowPlayingUi();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}

			} else if ("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Sends an EXPAND request built from the resource arrays; the result comes back as
				// PLAYLIST_EXPANDED.
				loadExpandedPlaylist();
			} else if ("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playAfterLoad = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playAfterLoad = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist pl = Radio112743_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Unlike the LOADED branch there is no savePlaylist here: the EXPAND request
					// already asked the manager to save after expanding.
					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (playAfterLoad) {
						audioService.setPlaylist(playlist);
	                    audioService.playerType = PLAYER_TYPE_STREAM;
					}
				}

				// Stops the spinner even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
					// name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR actions; neither branch changes
	 * any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

  /**
   * Mirrors playback broadcasts into the controls. It ignores every broadcast while the service
   * holds a different playlist, so playback started from another screen does not drive this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {

		  String action = intent.getAction();
			String status;
			AudioService.PlaybackState playbackState;
			int position;
			String nowPlayingText;

			// check that audioService playlist matches activity playlist
			boolean playlistMatches = isCurrentPlaylistPlaying();
			if (!playlistMatches) return;

			if ("com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED".equals(action)) {
				// state changed
				status = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", 0);
	        // The STATE extra must be present and name a PlaybackState; valueOf throws
	        // NullPointerException on null and IllegalArgumentException on an unknown name.
	        playbackState = AudioService.PlaybackState.valueOf(status);
	        switch (playbackState) {
	        	case Preparing:
		    		// update now playing text and reset play/pause
	        		if (audioService != null) {
	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		// Passing true shows the pause button during preparation, provided the service
	        		// holds this playlist.
	        		updatePlayPauseButtons(true);
	        		// stop blinking timer
	        		if (blinkTimer != null && timeCurrentView != null) {
	        			blinkTimer.stop();
	        			timeCurrentView.setVisibility(View.VISIBLE);
	        		}
	        		// reset seekBar
	        		if (seekBar != null) seekBar.setProgress(0);
	        		// reset time display
	        		setTimeText("0:00");
	        		break;
	        	// onStop clears seekBar and this is the only place it is looked up again. The
	        	// title is cleared unless it already shows the no_track text.
	        	case Stopped:
	        		// reset seekBar
	        		if (seekBar == null) {
			    			seekBar = (SeekBar) findViewById(R.id.seekbar);
	        		}
	        		if (seekBar != null) {
	        			seekBar.setProgress(0);
	        		}
	        		// reset time display
	        		setTimeText("0:00");
	        		updatePlayPauseButtons(false);
	        		// stop blinking timer
	        		if (blinkTimer != null && timeCurrentView != null) {
	        			blinkTimer.stop();
	        			timeCurrentView.setVisibility(View.VISIBLE);
	        		}
	        		// reset current/next track
	        		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	        			setTrackTitle("");
	        		}
	        		break;
	        	case Playing:
	        		// updateNowPlayingUi also posts progressUpdater, which then keeps the time
	        		// moving every second while the track plays.
	        		updateNowPlayingUi();
	        		updatePlayPauseButtons(true);
	        		// stop blinking timer
	        		if (blinkTimer != null && timeCurrentView != null) {
	        			blinkTimer.stop();
	        			timeCurrentView.setVisibility(View.VISIBLE);
	        		}
	        		break;
	        	case Paused:
	        		updatePlayPauseButtons(false);
	        		// start blinking timer
	        		if (blinkTimer != null) {
	        			blinkTimer.start();
	        		}
	        		break;
	        	default:
	        		break;
	        }

	        // update track list highlighting
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
					adapter.notifyDataSetChanged();
		    }
			} else if ("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED".equals(action)) {
				// position changed
	    		if (seekBar != null) {
					position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
	    			setTimeText(TimeFormatter.format(position));
	    		}
	    		else {
					position = intent.getIntExtra("com.ixlevan.usaeasylistening.extra.SEEK_POSITION", 0);
	    			setTimeText(TimeFormatter.format(position));
	    		}
			} else if ("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    	nowPlayingText = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.NOW_PLAYING_TEXT");
	    	// An empty text becomes the no_track string. A real text arriving while the service is
	    	// stopped is blanked unless the title already shows no_track, which keeps a stopped
	    	// screen from showing a stale title.
	    	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	    		nowPlayingText = getString(R.string.no_track);
	    	} else {
	    		if (audioService != null) {
		    		playbackState = audioService.getPlaybackState();
		    		if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		    			nowPlayingText = "";
		    		}
	    		}
	    	}
	    	setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED".equals(action)) {
				// track changed
			} else if ("com.ixlevan.usaeasylistening.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

	  }
  }

	/**
	 * Background pass that reconciles the cache service's per-uri state with the playlist and the
	 * player. Its host must be set before execute. It returns a Boolean telling onPostExecute
	 * whether any row changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio112743 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			// sync the audio cache states with the playlist tracks
			boolean updateTrackList = false;

			if (host.playlist == null || host.audioCacheService == null) {
				// With no playlist or no bound cache service there is nothing to reconcile, so it
				// reports no change.
				return new Boolean(updateTrackList);
			}

			// The cache-enabled setting decides whether a downloaded file counts as present; the
			// auto-download setting decides whether queued items start downloading.
			boolean autoDownloadEnabled = CacheSettings.isCacheEnabled();
			boolean downloadQueueEnabled = CacheSettings.isAutoDownloadEnabled();
			if (host.audioService != null) {
				boolean playlistMatches = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
				// When the service plays another list, a placeholder item from AudioItem.empty()
				// is used instead of null, so the isSameAs call below always gets an argument.
				AudioItem selectedItem = playlistMatches ? host.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = host.playlist.size();
				AudioItem audioItem;
				CacheItem cacheItem;
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					audioItem = host.playlist.getItem(i);
					if (audioItem != null) {
						String fromUri = audioItem.uri;
						boolean nowPlayingItem = audioItem.isSameAs(selectedItem);
						if (host.audioCacheService.hasEntry(fromUri)) {
							cacheItem = host.audioCacheService.getCacheItem(fromUri);
							// check if downloaded item has a file
							if (cacheItem.downloaded) {
								boolean cachedFileExists = (autoDownloadEnabled && host.audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() != 0 && new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists());
								if (!cachedFileExists) {
									host.audioCacheService.setItemFlag(fromUri, false);
									updateTrackList = true;
								}
							} else {
								// An unflagged entry in DOWNLOADED state is either re-flagged if
								// its file exists or reset to NONE; both outcomes count as a
								// change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = (autoDownloadEnabled && host.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() != 0 && new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (cacheFileExists) {
                                        host.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updateTrackList = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
	            // Queued entries start downloading only when auto-download is on and the item is
	            // downloadable and not a live stream.
	            if (downloadQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
		            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		            	host.audioCacheService.downloadFile(audioItem.uri);
		            }
	            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
		            if (!playlistMatches || !nowPlayingItem) {
		            	host.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
		              updateTrackList = true;
		            }
	            }
						}

						// The current track gets STREAMING or PLAYING from the service's playing
						// mode, or PAUSED. A stopped service leaves its state as it was.
						if (playlistMatches && nowPlayingItem) {
							// set currently cached or now playing track
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								} else {
									host.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								updateTrackList = true;
							} else if (host.audioService.isPaused()) {
								host.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								updateTrackList = true;
							}
						}
					}
				}
			} else {
				// check that cache slots are still set correctly for tracks
        int trackCount = host.playlist.size();
        AudioItem audioItem;
        CacheItem cacheItem;
        for (int i = 0; i < trackCount && !isCancelled(); i++) {
          audioItem = host.playlist.getItem(i);
          if (audioItem != null) {
            String fromUri = audioItem.uri;
            if (host.audioCacheService.hasEntry(fromUri)) {
              cacheItem = host.audioCacheService.getCacheItem(fromUri);
              // check if downloaded item has a file
              if (cacheItem.downloaded) {
                boolean cachedFileExists = (autoDownloadEnabled && host.audioCacheService != null &&
	                cacheItem.fileName != null && cacheItem.fileName.length() != 0 && new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                if (!cachedFileExists) {
                  host.audioCacheService.setItemFlag(fromUri, false);
                  updateTrackList = true;
                }
              } else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cachedFileExists = (autoDownloadEnabled && host.audioCacheService != null &&
	                  cacheItem.fileName != null && cacheItem.fileName.length() != 0 && new File(host.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (cachedFileExists) {
                    host.audioCacheService.setItemFlag(fromUri, true);
                  } else {
                    host.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  updateTrackList = true;
                }
              }
            }
          }
        }
			}

			return new Boolean(updateTrackList);
		}

		@Override
		protected final void onCancelled() {
		}

		// onPostExecute refreshes the track list if any cache state changed
		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when the pass changed something and was not cancelled in the
			// meantime.
			Boolean updateTrackList = (Boolean) result;
			if (!isCancelled() && updateTrackList && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			// Points the cache at the shared "audio_cache.dat" file, then calls mergeAndDelete
			// with this screen's own cache file name.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio112743_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Drops the loader reference together with the bound flag.
			audioCacheClient = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ticks once a second: it shows the service position, or "0:00" when the position is -1, and
	 * reposts itself only while the service reports playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService == null) return;

			int position;
			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// The repost uses whichever view exists; without a seek bar the time view
					// carries the repost.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				position = audioService.getPosition();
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
	};

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

	  localBroadcastManager = LocalBroadcastManager.getInstance(this);

	  boolean startTrackInfoDialog = false;

	  setToolbarTitle(R.string.Radio112743_activity_title);

	  // music control buttons
	  ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	  if (stub != null) {
		  stub.setLayoutResource(R.layout.radio_controls);
		  stub.setInflatedId(View.NO_ID);
		  final View v = stub.inflate();
		  // hide the stub if nothing was inflated
		  if (v == null) {
			  stub.setVisibility(View.GONE);
		  }
	  }

	  // Looked up after the stub is inflated, because the buttons live in the inflated control
	  // layout.
	  if (playButton == null) {
		  playButton = (ImageButton) findViewById(R.id.play);
	  }
	  if (playButton != null)
		playButton.setOnClickListener(this);

	  if (pauseButton == null) {
		  pauseButton = (ImageButton) findViewById(R.id.pause);
	  }
	  if (pauseButton != null)
		pauseButton.setOnClickListener(this);

	  if (stopButton == null) {
		  stopButton = (ImageButton) findViewById(R.id.stop);
	  }
	  if (stopButton != null)
		stopButton.setOnClickListener(this);

	  recyclerView = (RecyclerView) findViewById(R.id.recycler);
	  // use this setting to improve performance if you know that changes
	  // in content do not change the layout size of the RecyclerView
	  recyclerView.setHasFixedSize(true);

	  // use a linear layout manager
	  layoutManager = new LinearLayoutManager(this);
	  recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not chosen yet"; the default comes from StationNames.
		if (themeIndex == -1) {
			themeIndex = StationNames.getDefaultId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				startTrackInfoDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
	  		setTrackTitle(statusText);
			}
    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

 	  boolean autoPlayOnCreate = false;
		boolean fromNotification = false;

		Intent intent = getIntent();
	  if (intent != null) {
	  	// The launch index is read only on a fresh creation, so recreation after rotation does not
	  	// replay a track.
	  	if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	  	fromNotification = intent.getBooleanExtra("fromNotification", false);
	  }

	  // Autoplay from track 0 is armed only on a fresh launch that did not come from the
	  // notification.
	  autoPlayOnCreate = savedInstanceState == null && !fromNotification;
	  autoPlayPending = autoPlayOnCreate;

	  // When the manager is idle, an expandable playlist is requested from it; otherwise the list
	  // is built here from the resource arrays and shown at once. While the manager is busy its
	  // broadcast delivers the list later, and the spinner is resumed if it is expanding.
	  if (!Radio112743_PlaylistManager.isLoading(this)) {
			// load the saved playlist, or build it from the resources
	    playlistExpandable = Playlist.isExpandable(this, R.array.Radio112743_track_types, R.array.Radio112743_track_files);
	    if (playlistExpandable) {
				needRefreshAction = true;
		    // 24*60*60*1000 = 86,400,000 ms, one day. A max age of 0 is used while track info is
		    // shown or being fetched.
		    loadPlaylistWithMaxAge(showingTrackInfo || startTrackInfoDialog ? 0 : 24*60*60*1000);
	    } else {
	      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
	      playlistExpander.path = "Radio112743/radio_playlist_485542_504518_112743";

	      playlistExpander = playlistExpander.addTracks(this,
		      R.array.Radio112743_track_files,
		      R.array.Radio112743_track_titles,
		      R.array.Radio112743_track_descriptions,
		      R.array.Radio112743_track_types);
	      // Built lists start with repeat OFF and the saved shuffle mode.
	      playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
	      playlistExpander.shuffleMode = getPlaylistMode();
	      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
	      playlistExpander.ownerClassName = getClass().getName();
	      playlist = playlistExpander.build();
	      refreshPlaylistAdapter();

	    }
	  } else {
	    if (savedInstanceState == null) {
	      playlistExpandable = Playlist.isExpandable(this, R.array.Radio112743_track_types, R.array.Radio112743_track_files);
		    // On a fresh creation the refresh action depends on expandability even though the list
		    // itself arrives by broadcast.
		    needRefreshAction = playlistExpandable;
	    }
	    if (Radio112743_PlaylistManager.isExpanding(this)) {
		    startRefreshAnimation();
	    }
	  }

	  // Routes the hardware volume keys to the music stream while this screen is in front.
	  setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// module orientation detection
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();    // rotation defined as Surface.ROTATION_x
		}

	  // -1 tells applyToolbarColors to read the text color from the toolbar theme.
	  applyToolbarColors(-1);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Selects the track at position on the activity list, then plays it through the service by
	 * handing over the list and sending the play action with TRACK_INDEX. It returns early when
	 * the adapter has no item at position. With no service yet, only the index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
        	playlist.setCurrentIndex(position);
		}

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem == null) return;
	    if (audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);

	        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio112743.this, audioService.getClass());
	        serviceIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", position);
	        startService(serviceIntent);

					// Clearing the view reference makes updateNowPlayingUi set the title again,
					// since it writes the title only when trackTitleView is null.
					trackTitleView = null;

	        // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
	        // the UI once the connection arrives.
	        if (!audioServiceBound) {
	            audioServiceBinding = true;
	            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	        } else {
	            updateNowPlayingUi();
	        }
	    }
	}

	/**
	 * Returns the saved mode, else the playlist's or the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		// The saved value is written from ShuffleMode.name(), so valueOf reads it back; an unknown
		// name would throw IllegalArgumentException.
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
	 * Returns the saved mode, else OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String savedMode = getAppPreferences().getString("REPEAT_MODE", null);
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Applies the mode to both the activity list and the service's list, stores it under
	 * PLAYLIST_MODE with a synchronous commit, and toasts only when a non-empty message is passed
	 * (the options menu passes null).
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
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
		
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
  		SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
  		if (appPreferencesEditor != null) {
  			appPreferencesEditor.putString("PLAYLIST_MODE", mode.name());
				appPreferencesEditor.commit();
  		}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
		  showToast(toastMessage);
		}
  	
  }

	/**
	 * Pushes the mode to the service as well as to the activity list, then stores it under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
  		SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
  		if (appPreferencesEditor != null) {
  			appPreferencesEditor.putString("REPEAT_MODE", mode.name());
  			appPreferencesEditor.commit();
  		}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
		  showToast(toastMessage);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

  /**
   * Reads the player type and binds to AudioService. The binding flag prevents a second bind while
   * the first is still pending. Receivers are created only when null, and onStop nulls them, so
   * each start/stop pair registers each receiver once.
   */
  @Override
  protected void onStart() {
    super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

    // Start the audio service if it's not already running and bind to it.
    if (!audioServiceBound && !audioServiceBinding) {
        audioServiceBinding = true;
        Intent startServiceIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.START", null,
                    Radio112743.this, AudioService.class);
        // The extra carries the stream player type on the START intent used for binding.
        startServiceIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
        bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

		if (audioServiceReceiver == null) {
	  	// create an IntentFilter with the 'action's our service will broadcast,
	  	// so we can listen for and react to these broadcasts
	  	IntentFilter intentFilter = new IntentFilter(
	  			"com.ixlevan.usaeasylistening.broadcast.STATE_CHANGED");
	  	intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.NOW_PLAYING_TEXT_CHANGED");
	  	intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.POSITION_CHANGED");
	  	intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.TRACK_CHANGED");
	  	intentFilter.addAction("com.ixlevan.usaeasylistening.broadcast.ERROR");
	  	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

	  	// register the broadcastReceiver with our intent filter
	    audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
		  	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
  	// create an IntentFilter with the 'action's our service will broadcast,
  	// so we can listen for and react to these broadcasts
  	IntentFilter intentFilter = new IntentFilter(
  			"com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_SET");
  	intentFilter.addAction("com.ixlevan.usaeasylistening.SetRingtoneService.ERROR");
  	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		// register the broadcastReceiver with our intent filter
  	setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null)
	    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

  	if (playlistManagerReceiver == null) {
    	// create an IntentFilter with the 'action's our service will broadcast,
    	// so we can listen for and react to these broadcasts
    	IntentFilter intentFilter = new IntentFilter(
    			"com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	intentFilter.addAction("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.broadcast.ERROR");
    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// register the broadcastReceiver with our intent filter
	  	playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
	  		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
  	}

		// Has no effect until the service is bound and holds this playlist.
		updateNowPlayingUi();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater menuInflater = getMenuInflater();
	  menuInflater.inflate(R.menu.radio_list_options_menu, menu);

	  // show share menu item on right?
	  if (shareMenuVisible) {
		  MenuItem item = menu.findItem(R.id.share);
		  if (item != null) {
			  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			  if (item != null) {
				  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				  item.setIcon(R.drawable.ic_share_black_24dp);

			  }
		  }
	  }
	  else {
		  menu.removeItem(R.id.share);
	  }

	  // The refresh item exists only for expandable playlists. A spinner requested before the menu
	  // existed is started here.
	  if (needRefreshAction) {
		  refreshMenuItem = menu.findItem(R.id.refresh);
		  if (startProgressWhenReady) startRefreshAnimation();
	  } else {
		  refreshMenuItem = null;
		  menu.removeItem(R.id.refresh);
	  }

	  return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		int itemId = item.getItemId();
    switch (itemId) {

    case R.id.refresh:

			// Saves the list position and player state before the list is re-expanded.
			savePlaybackPreferences();
	    loadExpandedPlaylist();

	    getEventName();
	    getActivityTitleForAnalytics();

			handled = true;

    	break;

    case R.id.stop:
			if (audioService != null) {
	      Intent serviceIntent = new Intent(audioService.getStopAction(), null,
	              Radio112743.this, audioService.getClass());
	      startService(serviceIntent);
			}

			handled = true;

      break;

	  // Always answers with a "no current track" toast.
	  case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		  break;

    // handled stays false for both shuffle items, so after the mode is set the selection also
    // reaches the superclass.
    case R.id.shuffle_mode_on:

    	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

      break;

    case R.id.shuffle_mode_off:

    	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

      break;

	  // The repeat items act only when a playlist exists; otherwise they fall through to the
	  // superclass.
	  case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		  break;

	  case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		  break;

	  case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

		  break;

		  case R.id.share:
			  String msg = "";
			  // The share text comes from the first available source: the service's now-playing
			  // text (skipped if it is the no_track string) plus a remote item's uri; then the
			  // activity list's current item; then the station name.
			  if (audioService != null && audioService.hasTrack()) {
				  String nowPlaying = audioService.getNowPlayingText();
				  if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					  msg = getString(R.string.listening_to, nowPlaying);
				  }
				  AudioItem selectedItem = audioService.getCurrentItem();
				  if (selectedItem != null && selectedItem.isRemote()) {
					  if (msg.length() > 0) msg += " ";
					  msg += selectedItem.uri;
				  }
			  } else if (playlist != null && playlist.getCurrentIndex() != -1) {
				  msg = buildNowPlayingText(playlist.getCurrentItem());
			  }

			  if (msg.length() == 0) {
				  String stationDesc = StationNames.getName(this, themeIndex);
				  msg = getString(R.string.listening_to, stationDesc);
			  }

			  Intent shareIntent = new Intent(Intent.ACTION_SEND);
			  shareIntent.setType("text/plain");
			  shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			  startActivity(shareIntent);
			  handled = true;
			  break;

		  default:
			  break;
    }

	  // call super method if we didn't handle it
	  return handled ? true : super.onOptionsItemSelected(item);
  }

  private void updateNowPlayingUi() {
		// Nothing is shown for a missing service or for playback of another playlist.
		if (audioService == null || !isCurrentPlaylistPlaying()) return;

	  // get current playing status, and if playing initiate progress update
	  int position;
	  if (audioService.hasTrack()) {
		  // The title is written only when the view reference was cleared (by onStop or
		  // playTrackAt), so an error message set earlier is not overwritten on every call.
		  if (trackTitleView == null) {
			  setTrackTitle(audioService.getNowPlayingText());
		  }

		  position = audioService.getPosition();
		  if (position != -1) {
	        setTimeText(TimeFormatter.format(position));
		  } else {
	        setTimeText("0:00");
		  }

		  // start progress runnable if track is playing
		  if (audioService.isPlaying() && timeCurrentView != null) {
			  timeCurrentView.postDelayed(progressUpdater, 1000);
	        }
	    } else {
			setTimeText("0:00");
	    }

	    // update play/pause button
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
  }

  // start animated refresh drawable in actionbar
  private void startRefreshAnimation() {
	  // Without a menu item yet the request is remembered, and onCreateOptionsMenu starts it
	  // later.
	  startProgressWhenReady = refreshMenuItem == null;
	  if (refreshMenuItem != null) {
		  MenuItemCompat.expandActionView(refreshMenuItem);
	  }
  }

  // stop animated refresh drawable in actionbar
  private void stopRefreshAnimation() {
	  if (refreshMenuItem != null) {
		  MenuItemCompat.collapseActionView(refreshMenuItem);
	  }
	  startProgressWhenReady = false;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) and the list's player state
   * and current index in the activity-private preferences; refreshPlaylistAdapter reads
   * "listIndex" back. Nothing is saved without a layout manager.
   */
  private void savePlaybackPreferences() {
  	// save list position and playback state
	  int firstVisibleItem;
	  if (layoutManager != null) {
		  firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		  if (firstVisibleItem == -1) {
			  // nothing completely visible, must be close to top
			  firstVisibleItem = 0;
		  }

		SharedPreferences sharedPreferences = getPreferences(0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
      	editor.commit();
			}
		}
	  }
  }

  @Override
  public void onClick(View v) {

	  if (v == null) return;
    	int viewId = v.getId();
	  Intent intent;

    // button clicks
    if (viewId == R.id.play) {
				if (audioService == null) return;
	      // start track through intent
	      audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_STREAM;

		    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
		    startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
    } else if (viewId == R.id.pause) {
			if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
       	startService(intent);
			}
    } else if (viewId == R.id.stop) {
			if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
       	startService(intent);
			}
    } else if (viewId == R.id.prev) {
			// if current playlist is playing, issue playlist change to service
			if (isCurrentPlaylistPlaying()) {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
       	startService(intent);
			} else if (playlist != null) {
				// playlist isn't playing, just alter playlist state
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
    } else if (viewId == R.id.next) {
			// if current playlist is playing, issue playlist change to service
			if (isCurrentPlaylistPlaying()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
       	startService(intent);
			} else if (playlist != null) {
				// playlist isn't playing, just alter playlist state
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

				return;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
    } else if (viewId == R.id.indicator_shuffle) {
    	// toggle shuffle mode
    	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    	} else {
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    	}
    } else if (viewId == R.id.indicator_repeat) {
    	// cycle repeat mode: off -> single song -> all songs -> off
      switch (getRepeatMode()) {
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

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The time view is looked up lazily and onStop does not clear it, so one lookup lasts for the
	 * activity's life.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	
	/**
	 * statusText is recorded even when the view cannot be found, so saved state still carries the
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {

    super.onRestart();

	  // Only expandable playlists reload on restart: an EXPANDED status re-expands, a SAVED status
	  // loads with a one-day max age, and any other status leaves the list as it is.
	  if (playlistExpandable) {
		  AdManager.refresh();

      // load playlist status - if expanded, expand again; if saved, load it
      PlaylistStatus playlistStatus = Radio112743_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
	      loadExpandedPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
	      loadPlaylistWithMaxAge(24*60*60*1000);
      }

	  }

  }

  @Override
  protected void onPause() {

    super.onPause();

		// Saving on pause keeps the list position even if the process is killed while in the
		// background.
		savePlaybackPreferences();

		retainingInstance = false;

  }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onResume() {

    super.onResume();

  }

  /**
   * Saves the list before teardown unless a save is already running, cancels the cache sync,
   * unbinds (playback continues in the service) and unregisters all three receivers. Clearing the
   * title and seek bar references makes the next start look them up and rewrite them.
   */
  @Override
  protected void onStop() {

    super.onStop();

	  // save playlist
	  if (playlistExpandable && !Radio112743_PlaylistManager.isSaving(this)) {
		  savePlaylist();
	  }

	  if (cacheSyncTask != null) {
		  cacheSyncTask.cancel(true);
		  cacheSyncTask = null;
	  }

    // Unbind audio service (leaves music playing, unbinds ui from player)
	    if (audioServiceBound || audioServiceBinding) {
	        this.unbindService(audioServiceConnection);
	        audioServiceBound = false;
	        audioServiceBinding = false;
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

		trackTitleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a pending spinner request does not survive the
		// stop.
		stopRefreshAnimation();

	}

  @Override
  protected void onDestroy() {

		// A running info fetch is cancelled so its callback does not post work to a destroyed
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		if (blinkTimer != null) blinkTimer.stop();
		audioService = null;

		super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

	  if (trackInfoItem != null) {
		  outState.putParcelable("GettingTrackInfo", trackInfoItem);
	  }
		outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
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

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

	/**
	 * Creates the adapter on first use with this activity as click and context-menu listener, or
	 * swaps in the current list. It restores the saved scroll row, then applies pending autoplay
	 * with the same stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
				this,
				this, playlist, R.layout.audio_list_row_radio112743));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// set list position from saved data
		SharedPreferences sharedPreferences = getPreferences(0);
		if (sharedPreferences != null) {
			int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		// With no service yet the autoplay flags are left set, so onServiceConnected performs the
		// autoplay once binding completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returns before clearing anything when no autoplay is pending.
				if (!autoPlayPending) return;
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Seeds the manager with a list built from the path, modes and owner but without addTracks,
	 * then sends EXPAND with the resource arrays and asks for a save afterwards. The spinner it
	 * starts is stopped by a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void loadExpandedPlaylist() {
		Intent intent;
		Playlist.PlaylistExpander playlistExpander;

		intent = new Intent("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112743_PlaylistManager.class);
		playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio112743/radio_playlist_485542_504518_112743";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio112743_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112743_track_files);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112743_track_titles);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112743_track_descriptions);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112743_track_types);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112743_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON file with the given max age; the reply arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeInMillisecs) {
		Intent intent;

		intent = new Intent("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.action.LOAD", null, this, Radio112743_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112743_playlist.json");
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);

		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.ixlevan.usaeasylistening.Radio112743.PlaylistManager.action.SAVE", null, this, Radio112743_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaeasylistening.PlaylistManager.extra.FILENAME", "Radio112743_playlist.json");

		// The list must be set on the manager before the SAVE intent is sent, since that intent
		// carries only the file name.
		Radio112743_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private SharedPreferences getAppPreferences() {
		// A named preference file shared by name, holding the repeat and shuffle modes.
		return getSharedPreferences("com.ixlevan.usaeasylistening.AudioActivity", MODE_PRIVATE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After returning from the system write-settings screen, the pending ringtone request is
		// retried if writing is now allowed, and dropped otherwise.
		switch (requestCode) {
			case SET_RINGTONE_RESULT_CODE:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						// retry setting ringtone
						requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					// write settings not allowed
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public final void onItemClick(int position) {

    // Negative positions are ignored.
    if (position < 0) return;

    playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();

	}

	@Override
	protected boolean isParentReachable() {
	  return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
	  return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
	  return false;
	}

	@Override
	public void onBackPressed() {
	      super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio112743_activity_title);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 means no swatch. Otherwise the control bar background is tinted to the toolbar color.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			// tint music controls background color to match
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarSwatch);
		}

		applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 means the color is read from the toolbar theme; a theme id of 0 leaves the
	 * previous color. The result tints the play, pause and stop buttons and both text views.
	 * accentColor starts as the text color and is replaced by the theme's secondary color when a
	 * theme exists.
	 */
	private void applyToolbarColors(int textColor) {

		if (textColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			toolbarTextColor = textColor;
		}

		accentColor = toolbarTextColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(toolbarTextColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(toolbarTextColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private final static int SET_RINGTONE_RESULT_CODE = 50;

	/**
	 * pendingRequestCode holds one of the PERMISSION_* codes, and pendingRingtoneType holds the
	 * playlist index of the chosen track. Both go back to -1 once a request completes or is
	 * refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int groupId) {
		// groupId is the track's index. Each entry uses that index as its item id and its group as
		// the action code, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(groupId)) {
			AudioItem item = playlist.getItem(groupId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, groupId, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only when isNotGsmPhone is true.
			if (ringtoneAllowed && isNotGsmPhone()) {
				menu.add(1, groupId, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, groupId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, groupId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, groupId, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		Intent intent = null;
		int itemIndex = menuItem.getItemId();

		// check for selected item
		if (itemIndex == -1) return super.onContextItemSelected(menuItem);

		// The group picks the action and the item id is the track index: 6 info, 1 to 3 sound
		// types, 4 share, 11 download and play, 12 download, 13 cancel download, 14 and 15 play,
		// 16 pause, 17 stop, 18 reset progress, 19 delete from cache.
		int menuGroupId = menuItem.getGroupId();

		switch (menuGroupId) {
			case 6:	// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:	// ringtone selected
				if (ringtoneAllowed) {
					// Write-settings access is checked first; without it the user is sent to the
					// system screen, and onActivityResult continues with the stored pending
					// values.
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(PERMISSION_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_RINGTONE, itemIndex);
					}
				}
				break;
			case 2:	// notification sound selected
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(PERMISSION_NOTIFICATION_SOUND, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, itemIndex);
					}
				}
				break;
			case 3:	// alarm selected
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(PERMISSION_ALARM_SOUND, itemIndex);
					} else {
						requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, itemIndex);
					}
				}
				break;
			case 4:	// share item
				if (shareAllowed) {
					String shareMessage;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							shareMessage = buildNowPlayingText(audioItem);
							// Falls back to the station name when the item gives no text.
							if (shareMessage.length() == 0) {
								String stationDesc = StationNames.getName(this, themeIndex);
								shareMessage = getString(R.string.listening_to, stationDesc);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Two separate RequestCodes.next values keep the play and load
						// PendingIntents distinct, since PendingIntent matching ignores extras and
						// equal request codes would reuse one intent.
						int requestCode = RequestCodes.next();
						Playlist orig = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.ixlevan.usaeasylistening.audio.action.PLAY",
																					 null,
																					 this,
																					 AudioService.class);
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
						if (orig != null) {
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_ID", orig.id);
						}
						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_MANAGER_PREFIX", Radio112743_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usaeasylistening.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Radio112743_PlaylistManager.createLoadIntent(this, "Radio112743_playlist.json");

						playIntent.putExtra("com.ixlevan.usaeasylistening.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

						PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playbackIntent != null) {
							if (audioCacheService != null) {
								// A bound cache service receives the play intent directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY carries it to the
								// service.
								audioCacheService.download(audioItem.uri, false, true, playbackIntent);
							} else {
								Intent downLoadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null,
									                                 getApplicationContext(), AudioCacheService.class);
								downLoadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
								downLoadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", true);
								downLoadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", playbackIntent);
								startService(downLoadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent downLoadIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD", null,
				                                 getApplicationContext(), AudioCacheService.class);
							downLoadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
							downLoadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
							startService(downLoadIntent);
						}
			    }
				}
				break;
			case 13:
				if (playlist != null &&	audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
	    		}
				}
				break;
			case 14:
			case 15:
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, stop and reset act on the playing track only when the chosen row is
					// the current index of the list the service holds.
					boolean selectedItemOnPlayingPlaylist = playlistMatches && playlist.isCurrentIndex(itemIndex);
					if (selectedItemOnPlayingPlaylist) {
						audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
			            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean selectedItemOnPlayingPlaylist = playlistMatches && playlist.isCurrentIndex(itemIndex);
					if (selectedItemOnPlayingPlaylist) {
						audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
			            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(intent);
				    }
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {

					boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean selectedItemOnPlayingPlaylist = playlistMatches && playlist.isCurrentIndex(itemIndex);
					boolean isPlayingTrack = selectedItemOnPlayingPlaylist;

					boolean updateTrackList = false;
					if (isPlayingTrack) {
						audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
						// The playing track is stopped before its saved progress is zeroed.
						// Without a cache service the playing-track case still redraws the rows.
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						updateTrackList = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
							updateTrackList = true;
						}
					}

					if (updateTrackList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.ixlevan.usaeasylistening.AudioCache.action.DELETE", null,
			                                 getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
			    }
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	  super.onPrepareDialog(id, dialog);

	  // Fills each section from the track info fields; a null or empty field hides its heading,
	  // divider and text together.
	  if (id == DIALOG_TRACK_INFO) {
		  if (showingTrackInfo && trackInfoView != null) {

				TextView textView;
			  View headerView, lineView;
			  String text;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
										getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
		  }
	  } else if (id == DIALOG_GETTING_TRACK_INFO) {
		  if (trackInfoItem != null) {
			  final AudioItem audioItem = trackInfoItem;
				// Live streams fetch listener stats unless their uri already failed (equals
				// lastBadHtml), in which case the dialog opens at once with empty stats.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						ListenerStatsTask.LoadCallback callback = new ListenerStatsTask.LoadCallback() {
							@Override
							public void onLoaded(ListenerStats stats) {
								showTrackInfo(audioItem, stats);
							}
						};
						ListenerStatsTask task = new ListenerStatsTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, ListenerStats.empty());
						}
				} else {
					trackInfoItem = audioItem;
					// Non-live items pass empty stats, so the dialog shows only the title and
					// description.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							ListenerStats stats = ListenerStats.empty();
							showTrackInfo(audioItem, stats);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						String fromUri = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						if (audioFolder == null || "".equals(audioFolder)) {
							audioFolder = "";
						} else {
							audioFolder += "/";
						}
						fromUri = audioFolder + fromUri;

						try {
							AssetFileDescriptor descriptor = getAssets().openFd(fromUri);
							task.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// Reached when the dialog is prepared with no item, such as after a cancelled
				// fetch; the progress dialog is then removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
				    public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
					}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}})
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
	    // Cancelling the progress dialog cancels the running task and removes the dialog, so the
	    // next request builds a fresh one.
	    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
		        removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
		    }});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}

	}

	private boolean isNewBadHtml(String errorText) {
		// Example: with lastBadHtml "u1", the uri "u2" returns true and "u1" returns false; a null
		// uri always returns false.
		return errorText != null && !errorText.equals(lastBadHtml);
	}

	/**
	 * Can be called from task callbacks, so the UI work is posted to the handler, which was
	 * created with the activity on its thread. The fetch state is cleared before posting.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastInfo = "";
					if (stats != null && stats != ListenerStats.empty()) {
						String newLine = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							// With stats, the title becomes the item title, two line separators
							// and the current song title; the status, listeners, peak, maximum and
							// bitrate lines fill the stats section.
							trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String line = stats.status != 0 ? getString(R.string.metadata_status_online) :
																				 getString(R.string.metadata_status_offline);
						line += newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						line += newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						line += newLine + getString(R.string.metadata_max_listeners, stats.maxListeners);
						line += newLine + getString(R.string.metadata_bitrate, stats.bitrate);
						shoutcastInfo = line;
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					Radio112743.this.showDialog(DIALOG_TRACK_INFO);

					// A live stream without stats records its uri, so the next info request for it
					// skips the network fetch.
					if (item.type.isLiveStream() && (stats == null || stats == ListenerStats.empty())) lastBadHtml = item.uri;
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveOnClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
  	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Radio112743.this);
  	alertDialogBuilder.setMessage(message);
  	alertDialogBuilder.setPositiveButton(android.R.string.ok,positiveOnClickListener);
  	// Both buttons share one listener; callers switch on the button code to tell OK from cancel.
  	alertDialogBuilder.setNegativeButton(android.R.string.cancel,positiveOnClickListener);
  	alertDialogBuilder.setOnCancelListener(onCancelListener);
  	AlertDialog alert = alertDialogBuilder.create();
  	alert.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// if playback match this activity audio state, show pause button
		boolean isOurAudioPlayback = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isOurAudioPlayback) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isOurAudioPlayback) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records the pending request, then either acts at once when storage permission is granted or
	 * asks for it, showing a rationale dialog first when Android suggests one. The permission
	 * request uses the pending code, so onRequestPermissionsResult knows which sound type to set.
	 */
	private void requestStoragePermissionAndSetRingtone(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		boolean permissionAlreadyGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!permissionAlreadyGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int result) {
							switch(result) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio112743.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Radio112743.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// permission already granted
			switch (requestCode) {
				case PERMISSION_RINGTONE:
					setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION_SOUND:
					setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM_SOUND:
					setRingtoneForItem(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}

	}

	/**
	 * The OK button opens the system write-settings screen for this package with
	 * SET_RINGTONE_RESULT_CODE; refusal or cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int result) {
					switch(result) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.ixlevan.usaeasylistening"));
							startActivityForResult(settingsIntent, SET_RINGTONE_RESULT_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});

	}

	/**
	 * Used both as permission request codes and as stored pending codes; their values equal the
	 * context menu groups 1 to 3.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_ALARM_SOUND = 3;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case PERMISSION_RINGTONE: {
			// Only the first grant result is checked, and the track index comes from the pending
			// value stored before the request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

		case PERMISSION_NOTIFICATION_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

		case PERMISSION_ALARM_SOUND: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			} break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;

	}

	private void setRingtoneForItem(int itemIndex, int type) {
		// Requires mounted external storage. Live streams are refused for every sound type, and
		// TYPE_RINGTONE is refused when isNotGsmPhone is false. The item, playlist folder and type
		// go to SetRingtoneService, which reports back through SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// we can read and write the media
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.ixlevan.usaeasylistening.SetRingtoneService.RINGTONE_TYPE", type);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// external storage is not available
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			// Only the three RingtoneManager types have names; any other type throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private boolean isNotGsmPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when the telephony manager is missing or reports any phone type other than
		// PHONE_TYPE_NONE. It is false only on devices without a phone radio, which hides the
		// ringtone menu entry and refuses TYPE_RINGTONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before Android M no write-settings grant exists, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	/**
	 * Clears the pending fetch state, as showTrackInfo does.
	 */
	void resetTrackInfo()  { trackInfoTask = null; trackInfoItem = null; }
	void updateTrackInfoViews()  { trackInfoScrollY = 0; }
	void prepareTrackInfoDialog()  { }
}
