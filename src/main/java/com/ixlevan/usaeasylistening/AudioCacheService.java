/*
 * Keeps an in-memory map of downloaded audio items for the currently selected playlist file, and
 * coordinates background services that download items and load, save or update these maps. Public
 * methods such as download, deleteFromCache and switchToFile act on the current map. The other
 * services report back through local broadcasts, and four inner receivers turn those into map
 * state changes, pending-download bookkeeping and outgoing AudioCache broadcasts. A static
 * registry keyed by file name lets the saver and loader services exchange maps with this service.
 * The service stays in the foreground while downloads counted in activeDownloads remain, and when
 * that count returns to zero the map is saved if it changed since the last completed save.
 */
package com.ixlevan.usaeasylistening;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through ServiceBinder and call its public methods directly,
 * while started clients send action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements PlaylistLoader
{
	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Shared by every instance and looked up by file name, so the saver and loader services can
	 * find a map without a reference to this service; it is created lazily by the first
	 * registerCache call, and until then getCache returns null.
	 */
	private static Map<String, AudioCacheMap> audioCaches;

	/**
	 * Starts as "" rather than null so the equals comparisons and length checks against it never
	 * see null.
	 */
	private String currentFile = "";
	private String nextFile = "";
	/**
	 * Name of the file whose save is in flight, or "" when none; startSaver ignores a request for
	 * this name, so repeated saves of one file collapse into one until the saver reports back.
	 */
	private String savingFile;
	/**
	 * Name of the file whose normal load is in flight, or "" when none; a loader broadcast for any
	 * other name is ignored by the CANCELLED, FILE_NOT_FOUND and ERROR branches.
	 */
	private String loadingFile;
	/**
	 * URIs whose download this service started and has not seen finish; the set is dropped back to
	 * null whenever it empties, and isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Compared with lastChangeTime by hasChanges; it is set to saveStartTime, not to the
	 * completion time, so a change made while a save runs still counts as unsaved afterwards.
	 */
	private long lastSaveTime;
	/**
	 * Bumped by every map status change and by each completed load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Example: a save starts at 1000 and an item changes at 1500; when SAVED arrives, lastSaveTime
	 * becomes 1000, which is below 1500, so hasChanges stays true and the next saveIfChanged saves
	 * again.
	 */
	private long saveStartTime;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Incremented once per download() call that passes the pending check, and decremented by
	 * releaseDownload or by the finished, cancelled and error branches for pending URIs; it is
	 * clamped at zero, and reaching zero triggers a save and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * When set, it receives every status change after mapStatusListener has broadcast it.
	 */
	private PlaylistLoader.StatusListener externalListener;

	/**
	 * An empty or null name is ignored; a null cache removes the name from the registry instead of
	 * storing null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (audioCaches == null)
				audioCaches = new ConcurrentHashMap<>();

			if (audioCaches != null)
			{
				if (cache != null)
					audioCaches.put(filename, cache);
				else
					audioCaches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, for an unknown name, and before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (audioCaches != null)
			{
				return audioCaches.get(filename);
			}
		}

		return null;
	}

	/**
	 * Reports the outcome of deletions that the map itself runs; a failure is sent as a file error
	 * whose message embeds the target path.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener()
	{
		@Override
		public final void onDeleteFinished(String fromUri, String toPath, boolean ok)
		{
			if (ok)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Default map used until setCurrentFile or a merge replaces it; onDestroy sets this field to
	 * null, which the public accessors check for.
	 */
	AudioCacheMap audioCache = new AudioCacheMap(mapListener);

	/**
	 * Saves only when a change is newer than the last completed save; startSaver then ignores the
	 * call if currentFile is still empty or is already being saved.
	 */
	private void saveIfChanged()
	{
		if (hasChanges())
		{
			long time = System.currentTimeMillis();

			startSaver(currentFile, audioCache);
		}
	}

	/**
	 * Records the name under the key "notfound_" plus the file name in this service's private
	 * preferences, and mergeAndDelete reads that key to skip the file later; apply() writes the
	 * change asynchronously.
	 */
	private static void markNotFound(Context ctx, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name before starting the saver, because the saver receives
	 * only the name and has to look the map up through the registry. saveStartTime is taken here
	 * so the SAVED branch can set lastSaveTime to it. On API 26 and later,
	 * ContextCompat.startForegroundService requires the started service to enter the foreground
	 * itself.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null)
		{
			if (!filename.equals(savingFile))
			{
				Intent saveService = new Intent(AudioCacheService.this,
					AudioCacheSaver.class);

				registerCache(filename, cache);

				saveService.putExtra("com.ixlevan.usaeasylistening.extra.FILENAME", filename);
				savingFile = filename;
				saveStartTime = System.currentTimeMillis();

				ContextCompat.startForegroundService(AudioCacheService.this, saveService);
			}
		}
	}

	/**
	 * If a map is already registered under the name, that map becomes current and gets this
	 * service's listeners. When isNew is set and the map differs from the one in use, it first
	 * calls mergeFrom with the previous map. Otherwise a fresh empty map is registered under the
	 * name and the loader is asked to fill it, and the LOADED broadcast later calls this method
	 * again.
	 */
	private void setCurrentFile(String filename, boolean isNew)
	{
		AudioCacheMap map = getCache(filename);

		if (map == null)
		{
			audioCache = new AudioCacheMap(mapListener);
			audioCache.statusListener = mapStatusListener;

			registerCache(filename, audioCache);

			startLoader(filename);
		}
		else
		{
			map.listener = mapListener;
			map.statusListener = mapStatusListener;

			if (isNew && audioCache != null && map != audioCache)
				map.mergeFrom(audioCache);

			audioCache = map;
		}

		currentFile = filename;
	}

	private boolean hasChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused, so progress updates only change the text and bar of one notification
	 * on the "audio_cache" channel that onCreate creates; setOnlyAlertOnce keeps repeated updates
	 * from alerting again.
	 */
	private NotificationCompat.Builder getDownloadNotification()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	private void saveCache(String filename)
	{
		startSaver(filename, audioCache);
	}

	/**
	 * The set is created on first use; adding a URI twice leaves a single entry.
	 */
	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fromUri);
	}

	/**
	 * Undoes the increment made at the top of download() on the paths that start no download; at
	 * zero it removes the foreground notification without saving.
	 */
	private void releaseDownload()
	{
		activeDownloads--;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	/**
	 * Turns FileDownloader broadcasts into map updates. An event is applied to the current map
	 * when the download was tagged with the current file name or when the map already has an entry
	 * for the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFilename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.AUDIO_CACHE_FILENAME");
			// download() tags each request with the currentFile of its time, so this is false for
			// a download started under a file that has since been switched away from.
			boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

			if ("com.ixlevan.usaeasylistening.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || audioCache.hasEntry(fromUri))
					{
						String toPath = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.TO_PATH");

						// The URI is also added to the pending set here, so a download started
						// elsewhere but reported for this map takes part in the pending
						// bookkeeping below.
						audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("com.ixlevan.usaeasylistening.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || audioCache.hasEntry(fromUri))
					{
						String toPath = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.TO_PATH");

						// The flag is set true when the file arrives, and deleteFromCache sets it
						// false again after removing the file.
						audioCache.setFlag(fromUri, true);
						audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false))
						{
							// A cancelled PendingIntent is ignored, so playback not starting does
							// not stop the bookkeeping that follows.
							PendingIntent proceedIntent = intent.getParcelableExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT");
							if (proceedIntent != null)
							{
								try
								{
									proceedIntent.send();
								}
								catch (PendingIntent.CanceledException cnse)
								{

								}
							}
						}

						// Pending status is read before the URI is removed from the set, because
						// the decrement further down depends on it.
						boolean isPending = (isCurrentFile || isPending(fromUri));
						if (isPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Offsets the increment made in download(); when the last counted download
						// ends, unsaved changes are saved before leaving the foreground.
						if (isPending)
						{
							// balance activeDownloads
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}

				// Downloads for another cache file are recorded by the updater service.
				if (!isCurrentFile)
				{
					String toPath = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.TO_PATH");

					if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
						fromUri != null && !fromUri.isEmpty() &&
						toPath != null && !toPath.isEmpty())
					{

						// All extras of the downloader broadcast, including AUTOPLAY and
						// AUTOPLAY_INTENT, are copied and then KEY and PATH are added, so the
						// updater can echo them back in its SAVED broadcast to
						// AudioCacheUpdaterReceiver. This branch also runs when the current map
						// has an entry for the URI but the download was tagged with another file.
						Intent updateService = new Intent("com.ixlevan.usaeasylistening.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, AudioCacheService.this.getApplicationContext(),
							AudioCacheUpdater.class);

						if (intent != null)
							updateService.putExtras(intent.getExtras());

						updateService.putExtra("com.ixlevan.usaeasylistening.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updateService.putExtra("com.ixlevan.usaeasylistening.extra.KEY", fromUri);
						updateService.putExtra("com.ixlevan.usaeasylistening.extra.PATH", toPath);

						ContextCompat.startForegroundService(AudioCacheService.this, updateService);
					}
				}

			}

			if ("com.ixlevan.usaeasylistening.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || audioCache.hasEntry(fromUri))
					{
						long progress = intent.getLongExtra("com.ixlevan.usaeasylistening.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixlevan.usaeasylistening.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.TO_PATH");
						String filename = "";

						if (path != null)
						{
							// The displayed name is the text after the last '/', or after the last
							// '\\' if there is no '/'; for example "/data/audio/lesson1.mp3" gives
							// "lesson1.mp3", and a path with no separator is shown whole.
							int slashIndex = path.lastIndexOf('/');
							if (slashIndex < 0)
								slashIndex = path.lastIndexOf('\\');

							filename = (slashIndex >= 0 ? path.substring(slashIndex + 1) :
								path);
						}

						// Missing extras default to 0, and both byte counts are cast to int for
						// the notification bar.
						Notification notification = getDownloadNotification()
							.setContentText(filename)
							.setProgress((int) total, (int) progress, false)
							.build();

						// Uses the same id that download() passes to startForeground, so this
						// replaces the foreground notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification,
							notification);
					}
				}

			}

			if ("com.ixlevan.usaeasylistening.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || audioCache.hasEntry(fromUri))
					{
						audioCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

						// Same release sequence as in the DOWNLOADED branch: remove the URI from
						// the pending set, decrement the counter, and save and leave the
						// foreground at zero.
						if (isCurrentFile || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							// balance activeDownloads
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}

			}

			if ("com.ixlevan.usaeasylistening.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || audioCache.hasEntry(fromUri))
					{
						// A message sent by the downloader is forwarded together with the URI;
						// without one, the generic error with an empty FILE extra is sent instead.
						audioCache.setState(fromUri, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent error = new Intent();

							error.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE", errorMessage);
							error.putExtra("com.ixlevan.usaeasylistening.extra.FILE", fromUri);

							localBroadcastManager.sendBroadcast(error);
						}
						else
						{
							broadcastError();
						}

						if (isCurrentFile || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							// balance activeDownloads
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Generic failure with an empty FILE extra, used when there is no file-specific message.
	 */
	final void broadcastError()
	{
		Intent error = new Intent();

		error.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.ixlevan.usaeasylistening.extra.FILE", "");

		localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * The second parameter holds the message text, not a file name, and is sent as ERROR_MESSAGE.
	 */
	final void broadcastFileError(String fromUri, String filename)
	{
		Intent error = new Intent();

		error.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.ixlevan.usaeasylistening.extra.ERROR_MESSAGE", filename);
		error.putExtra("com.ixlevan.usaeasylistening.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * Tracks one normal load at a time: a request for the name already loading is dropped.
	 * Starting a load also clears a queued nextFile of the same name so that it is not loaded
	 * twice.
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFile))
			{
				Intent loadIntent = new Intent(AudioCacheService.this,
					com.ixlevan.usaeasylistening.AudioCacheLoader.class);

				loadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FILENAME", filename);
				loadingFile = filename;

				startService(loadIntent);

				if (filename.equals(nextFile))
					nextFile = "";
			}
		}
	}

	final void broadcastLoaded(String filename)
	{
		Intent loaded = new Intent();

		loaded.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.ixlevan.usaeasylistening.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(loaded);
	}

	final void broadcastCancelled(String filename)
	{
		Intent cancelled = new Intent();

		cancelled.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.ixlevan.usaeasylistening.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(cancelled);
	}

	/**
	 * Handles the loader's outcomes in two modes: a normal load of the current file, and a
	 * merge-and-delete load started by mergeAndDelete, which never sets loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.MERGE_AND_DELETE", false);

					// Merge mode expects the loader to have registered the loaded map under the
					// file name. That map absorbs the current map through mergeFrom, becomes
					// current and is registered under currentFile. The source file is then deleted
					// asynchronously and marked not found, and its registry entry is removed.
					// Nothing is broadcast when no map was registered under that name.
					if (mergeAndDelete)
					{
						boolean doBroadcast = false;
						if (filename != null && filename.length() > 0)
						{
							if (!filename.equals(currentFile))
							{
								AudioCacheMap map = AudioCacheService.this.getCache(filename);
								if (map != null)
								{
									doBroadcast = true;

									if (map != null)
									{
										map.listener = mapListener;
										map.statusListener = mapStatusListener;

										if (map != audioCache && audioCache != null)
											map.mergeFrom(audioCache);

										audioCache = map;
										registerCache(currentFile, audioCache);
									}

									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();

									if (file.exists())
									{
										FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
										{
											@Override
											public void onResult(boolean ok)
											{
												// The result of this deletion is not reported.
											}
										});

										task.execute(path);
									}

									markNotFound(AudioCacheService.this, filename);

									if (filename != null && filename.length() > 0 && audioCaches != null)
									{
										audioCaches.remove(filename);
									}
								}
							}
						}

						if (doBroadcast)
						{
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else
					{
						// A load is applied only if its file is still current. setCurrentFile with
						// isNew set adopts whatever map is registered under the name, and if that
						// is a different map it absorbs the entries recorded while loading.
						if (filename.equals(currentFile))
						{
							setCurrentFile(filename, true);

							if (filename.equals(nextFile))
								nextFile = "";

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFile = "";
						}
						else if (filename.equals(loadingFile))
						{
							loadingFile = "";
						}
					}
				}
			}

			if ("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);

					loadingFile = "";
				}
			}

			// In merge mode a missing file is remembered so later mergeAndDelete calls skip it; in
			// normal mode it is reported only when it matches the load in flight.
			if ("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile))
					{
						// A missing file is reported as an error.
						broadcastError();

						loadingFile = "";
					}
				}
			}

			// Errors from merge-mode loads are not reported, and the load slot is untouched
			// because merge loads never occupy it.
			if ("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete)
				{
					if (filename != null && filename.equals(loadingFile))
					{
						broadcastError();

						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each saver outcome that matches the save in flight frees the save slot and then starts a
	 * queued nextFile load, so a queued load always waits for the running save to finish; only
	 * SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);

					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}

			if ("com.ixlevan.usaeasylistening.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);

					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}

			if ("com.ixlevan.usaeasylistening.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();

					savingFile = "";

					if (nextFile != null && nextFile.length() > 0)
					{
						startLoader(nextFile);
						nextFile = "";
					}
				}
			}


		}

	}

	/**
	 * Handles reports from the updater, which records downloads that belonged to another cache
	 * file. Pending URIs release their activeDownloads count in the same way as in
	 * FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usaeasylistening.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.PATH");

					// Autoplay for these downloads is triggered here rather than in
					// FileDownloaderReceiver, from the extras the updater request copied from the
					// downloader broadcast.
					if (intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false))
					{
						PendingIntent proceedIntent = intent.getParcelableExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT");
						if (proceedIntent != null)
						{
							try
							{
								proceedIntent.send();
							}
							catch (PendingIntent.CanceledException cnse)
							{

							}
						}
					}

					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						// balance activeDownloads
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else
					{
						// Listeners are told about the download even when this service did not
						// count it as pending.
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.ixlevan.usaeasylistening.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.KEY");

				if (key != null && key.length() > 0)
				{
					// A cancelled or failed update is not broadcast; it only releases the counted
					// download if the URI was pending.
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// balance activeDownloads
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if ("com.ixlevan.usaeasylistening.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						// balance activeDownloads
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}

	}

	final void broadcastSaved(String filename)
	{
		Intent saved = new Intent();

		saved.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.ixlevan.usaeasylistening.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(saved);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent deleted = new Intent();

		deleted.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
		deleted.putExtra("com.ixlevan.usaeasylistening.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(deleted);
	}

	/**
	 * Null-tolerant: a null set or a null URI both give false.
	 */
	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null && fromUri != null &&
			pendingDownloads.contains(fromUri));
	}

	final void broadcastDownloading(String fromUri, String toPath)
	{
		Intent downloading = new Intent();

		downloading.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
		downloading.putExtra("com.ixlevan.usaeasylistening.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(downloading);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent downloaded = new Intent();

		downloaded.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.ixlevan.usaeasylistening.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(downloaded);
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		final ServiceBinder<AudioCacheService> audioServiceBinder =
			new ServiceBinder<>(this);

		return audioServiceBinder;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Sets up the notification channel and the current map, then registers the four receivers with
	 * the local broadcast manager; the in-flight slot names are reset to "" as each receiver is
	 * registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; low importance, hidden on the lock screen
		// and without lights, vibration or badge, to suit a progress notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the shared AudioCacheMap.EMPTY instance is replaced first, so the
		// status listener below is never attached to a shared empty map.
		if (audioCache == null || audioCache == AudioCacheMap.EMPTY)
		{
			// Initial creation
			audioCache = new AudioCacheMap(mapListener);
		}

		audioCache.statusListener = mapStatusListener;

		// Each receiver is created and registered only while its field is null, so the service
		// never registers the same receiver twice.
		if (downloaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter(
				"com.ixlevan.usaeasylistening.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter(
				"com.ixlevan.usaeasylistening.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);

				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter(
				"com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);

				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter(
				"com.ixlevan.usaeasylistening.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.ixlevan.usaeasylistening.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);

			}
		}
	}

	/**
	 * Receivers are unregistered first so that no further broadcast changes state during teardown.
	 * Pending changes are then handed to the saver, which holds the map through the registry, and
	 * finally the listeners are detached.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		if (audioCache != null)
		{
			// The map may stay in the static registry after this service is gone, so its callbacks
			// are cut from the destroyed instance.
			audioCache.statusListener = null;
			audioCache.listener = null;
		}

		audioCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action; the action is compared with equals directly, so every
	 * start intent needs a non-null action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.ixlevan.usaeasylistening.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");
			// Without a file name the current file is used; if that is empty too, startSaver
			// ignores the request.
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}

			// With ONLY_IF_CHANGED a save starts only if a change is newer than the last completed
			// save.
			if (intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.ONLY_IF_CHANGED", false))
			{
				if (hasChanges())
				{
					saveCache(filename);
				}
			}
			else
			{
				saveCache(filename);
			}
		}

		if (action.equals("com.ixlevan.usaeasylistening.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}

			startLoader(filename);
		}

		if (action.equals("com.ixlevan.usaeasylistening.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do for this action.
		}

		if (action.equals("com.ixlevan.usaeasylistening.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");

			boolean allowOverwrite = intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", false);
			PendingIntent proceedIntent = intent.getParcelableExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT");

			download(fromUri, allowOverwrite, autoPlay, proceedIntent);
		}

		if (action.equals("com.ixlevan.usaeasylistening.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.ixlevan.usaeasylistening.extra.FROM_URI");

			deleteFromCache(fromUri);
		}

		// Not restarted if the system kills the service.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The three setters write to the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setItemFlag(String filename, boolean isLoaded)
	{
		if (audioCache != null)
		{
			audioCache.setFlag(filename, isLoaded);
		}
	}

	public final void setItemStatus(String filename, CacheItem.CacheState status)
	{
		if (audioCache != null)
		{
			audioCache.setState(filename, status);
		}
	}

	public final void setItemProgress(String filename, int progress)
	{
		if (audioCache != null)
		{
			audioCache.setProgress(filename, progress);
		}
	}

	/**
	 * Returns true if the URI is already pending, if its file is already on disk (unless overwrite
	 * is set), or if a download was started. It returns false when there is no map, the URI is
	 * empty, or caching is disabled. The foreground notification is posted before any check, so
	 * every path that starts no download calls releaseDownload. Example: two downloads bring the
	 * counter to 2; the first finishing leaves 1 and stays in the foreground, and the second
	 * brings it to 0, saves and stops.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent proceedIntent)
	{
		// A repeat request for a pending URI returns before the counter is incremented, so each
		// pending URI is counted only once.
		if (isPending(fromUri))
			return true;

		Notification notification = getDownloadNotification()
			.setContentText("")
			.build();

		activeDownloads++;

		startForeground(R.id.audio_download_notification, notification);

		if (audioCache == null)
		{
			releaseDownload();
			return false;
		}

		if (fromUri != null && fromUri.length() > 0)
		{
			if (overwrite == false)
			{
				// An entry is reused only when its recorded file still exists; otherwise the
				// download goes ahead and replaces the path.
				if (audioCache.isInCache(fromUri))
				{
					String toPath = audioCache.getPath(fromUri);

					File file = new File(toPath);
					if (file.exists())
					{
						audioCache.setState(fromUri, CacheItem.CacheState.READY);

						Intent alreadyIn = new Intent();

						alreadyIn.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.ALREADY_IN_CACHE");
						alreadyIn.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyIn.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
						alreadyIn.putExtra("com.ixlevan.usaeasylistening.extra.TO_PATH", toPath);

						localBroadcastManager.sendBroadcast(alreadyIn);

						releaseDownload();
						return true;
					}
				}
			}

			if (CacheSettings.isCacheEnabled())
			{
				// Don't bother entering it if the cache is not enabled
				audioCache.setState(fromUri, CacheItem.CacheState.QUEUED);

				// Creates the directory if needed. The new path is stored in the map before the
				// intent is built, so the TO_PATH read back from the map is the fresh path.
				String dirPath = audioCache.getDirectory();
				File dirFile = new File(dirPath);

				dirFile.mkdirs();

				String newPath = audioCache.newPath(fromUri);
				audioCache.setPath(fromUri, newPath);

				Intent downloadIntent = new Intent(this, FileDownloader.class);

				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.TO_PATH", audioCache.getPath(fromUri));
				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY", autoPlay);
				// This tag is compared with currentFile when the downloader's broadcasts arrive,
				// which decides whether the result goes into the current map or to the updater.
				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.TIMESTAMP", System.currentTimeMillis());

				if (proceedIntent != null)
					downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUTOPLAY_INTENT", proceedIntent);

				// We have already checked for existence in the cache, above.
				downloadIntent.putExtra("com.ixlevan.usaeasylistening.extra.OVERWRITE", false);

				// HTML responses are treated as unacceptable.
				ArrayList<String> unacceptableMime = new ArrayList<>();
				unacceptableMime.add("text/html");

				downloadIntent.putStringArrayListExtra("com.ixlevan.usaeasylistening.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptableMime);

				startService(downloadIntent);

				// The URI is marked pending after the downloader has been started, and the
				// DOWNLOADING broadcast adds it again without creating a duplicate.
				addPending(fromUri);

				return true;
			}
		}

		releaseDownload();
		return false;
	}

	public final boolean downloadFile(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	public final boolean deleteFromCache(String fromUri)
	{
		// Returns true if the item is in the cache; an existing file is deleted
		//	asynchronously and the outcome is broadcast.

		if (audioCache == null)
			return false;

		if (fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled())
		{
			if (audioCache.isInCache(fromUri))
			{
				final String toPath = audioCache.getPath(fromUri);

				if (toPath != null && toPath.length() > 0)
				{
					File file = new File(toPath);

					if (file.exists())
					{
						// The map is captured here so the callback updates the map that held the
						// item, even if switchToFile has replaced audioCache before the deletion
						// ends.
						final AudioCacheMap cache = audioCache;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean ok)
							{
								if (ok)
								{
									cache.setFlag(fromUri, false);
									cache.setState(fromUri, CacheItem.CacheState.READY);

									broadcastDeleted(fromUri, toPath);
								}
								else
								{
									broadcastFileError(fromUri,
										getString(R.string.unable_to_delete_file, toPath));
								}
							}
						});

						task.execute(toPath);
					}
					else
					{
						// The file is already gone, so the entry is reset at once and no deletion
						// or broadcast is needed.
						audioCache.setFlag(fromUri, false);
						audioCache.setState(fromUri, CacheItem.CacheState.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * A cancel request is sent only for items that are QUEUED or DOWNLOADING; its result comes
	 * back as the downloader's CANCELLED broadcast, which FileDownloaderReceiver handles.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (audioCache == null)
			return;

		if (fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState status = audioCache.getState(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.ixlevan.usaeasylistening.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);

				cancelIntent.putExtra("com.ixlevan.usaeasylistening.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.ixlevan.usaeasylistening.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.ixlevan.usaeasylistening.extra.AUDIO_CACHE_FILENAME", currentFile);

				startService(cancelIntent);
			}
		}
	}

	/**
	 * The query methods return false, "" or CacheItem.empty() once onDestroy has cleared the map.
	 */
	public final boolean hasEntry(String fromUri)
	{
		if (audioCache != null)
		{
			return audioCache.hasEntry(fromUri);
		}

		return false;
	}

	public final boolean isInCache(String fromUri)
	{
		if (audioCache != null)
		{
			return audioCache.isInCache(fromUri);
		}

		return false;
	}

	public final String getCachePath(String fromUri)
	{
		if (audioCache != null)
		{
			return audioCache.getPath(fromUri);
		}

		return "";
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		if (audioCache != null)
			return audioCache.getItem(fromUri);

		return CacheItem.empty();
	}

	/**
	 * filename must be non-null because length() is called on it first. Switching to the current
	 * name does nothing. The outgoing map is registered under its old name and a save is started
	 * before switching. isNew is true when no file was current, so entries collected before any
	 * file was chosen are merged into the target's registered map.
	 */
	public final void switchToFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (audioCache != null)
			{
				if (filename.equals(currentFile))
					return;

				if (currentFile != null && currentFile.length() > 0)
				{
					registerCache(currentFile, audioCache);

					saveCache(currentFile);
				}
			}

			boolean isNew = (audioCache == null || (currentFile == null || currentFile.length() == 0));

			setCurrentFile(filename, isNew);
		}
	}

	/**
	 * Skips names marked not found and the current file, then asks the loader to load the named
	 * file in merge mode; AudioCacheLoaderReceiver merges the current map into the result and
	 * deletes the source file. filename must be non-null.
	 */
	public final void mergeAndDelete(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notFound = false;

			if (filename != null && filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}

			if (!notFound)
			{
				if (filename != null && filename.length() > 0)
				{
					if (!filename.equals(currentFile))
					{

						Intent loadIntent = new Intent(AudioCacheService.this,
							com.ixlevan.usaeasylistening.AudioCacheLoader.class);

						loadIntent.putExtra("com.ixlevan.usaeasylistening.extra.FILENAME", filename);
						loadIntent.putExtra("com.ixlevan.usaeasylistening.extra.MERGE_AND_DELETE", true);

						startService(loadIntent);
					}
				}
			}
		}
	}

	/**
	 * Every item status change counts as an unsaved change for hasChanges, is broadcast as
	 * STATUS_CHANGE with the state's enum name, and is then passed to externalListener if one is
	 * set.
	 */
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String name, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.ixlevan.usaeasylistening.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlevan.usaeasylistening.extra.STATUS", status.name());
			intent.putExtra("com.ixlevan.usaeasylistening.extra.FILE", name);

			localBroadcastManager.sendBroadcast(intent);

			if (externalListener != null)
			{
				externalListener.onStatusChanged(name, status);
			}
		}
	};
}
