/*
 * Keeps the map of cached audio items for the current cache file and coordinates the helper
 * services that load it, save it, download files into it and mark downloads in other cache files.
 * Requests come in as start intents or as direct calls through the binder. Each helper replies
 * with local broadcasts, and four inner receivers turn those replies into cache updates and
 * app-wide broadcasts. A static map keyed by cache filename shares map instances with those
 * helpers. A count of active downloads keeps the service in the foreground with a progress
 * notification; when the count reaches zero, unsaved changes are written.
 */
package com.mivorio.dev741423.app815145;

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

public class AudioCacheService extends Service
		implements AudioCacheListener
{
	/**
	 * Cache file the live map belongs to; empty until setFile picks one. Download intents carry
	 * it, and the receivers compare incoming broadcasts against it.
	 */
	private String                 currentFilename = "";
	/**
	 * File to load once the running save ends: the saver receiver loads it after SAVED, CANCELLED
	 * or ERROR, and loadFile clears it when it starts that load itself.
	 */
	private String                 nextFilename    = "";
	/**
	 * Filename of the save in progress, or empty. startSave refuses a second save of the same
	 * name, and the saver receiver only acts on broadcasts that match it.
	 */
	private String                 saveFilename;
	/**
	 * Filename of the load in progress, or empty. loadFile refuses to start the same load twice,
	 * and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies only count when they match it.
	 */
	private String                 loadingFilename;
	/**
	 * Wall-clock stamps compared by hasChanges. A status change or a merge sets changedTime, and a
	 * confirmed save sets savedTime.
	 */
	private   long                 changedTime;
	private   long                 savedTime;
	/**
	 * Raised once by each download call before any check and lowered by finishDownload. It is held
	 * at zero or above, and the foreground notification stays up while it is positive.
	 */
	private   int                  activeDownloads;
	/**
	 * URIs handed to the downloader and not yet settled; null rather than empty once the last one
	 * is removed.
	 */
	private   Set<String>          pendingDownloads;
	private   AudioCacheSaverReceiver    saverReceiver;
	private   FileDownloaderReceiver     downloaderReceiver;
	private   AudioCacheLoaderReceiver   loaderReceiver;
	private   AudioCacheUpdaterReceiver  updaterReceiver;
	private   NotificationManager  notificationManager;
	private   NotificationCompat.Builder notificationBuilder;

	/**
	 * Turns the map's delete results into DELETED or ERROR broadcasts for the app.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		public final void onDelete(String fromUri, String path, boolean isSuccess)
		{
			if (isSuccess)
			{
				broadcastDeleted(fromUri, path);
			}
			else
			{
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Live map for currentFilename. setCurrentFile and mergeAndDelete swap it, and onDestroy sets
	 * it to null, which is why the public accessors check for null.
	 */
	AudioCacheMap                cache = new AudioCacheMap(deleteListener);
	LocalBroadcastManager        localBroadcastManager;
	private StatusCallback statusCallback;

	/**
	 * Stamps changedTime so the next saveIfChanged writes the file. It then re-broadcasts the new
	 * status with the URI and passes it on to the optional statusCallback.
	 */
	private AudioCacheListener.StatusCallback statusListener = new StatusCallback()
	{
		public final void onStatus(String fromUri, CacheItem.CacheStatus status)
		{
			changedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev741423.app815145.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev741423.app815145.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusCallback != null)
			{
				statusCallback.onStatus(fromUri, status);
			}
		}
	};
	/**
	 * Maps shared across service instances, keyed by cache filename. The map is created lazily as
	 * a ConcurrentHashMap by putCache and stays null until the first put.
	 */
	private static Map<String, AudioCacheMap> caches;

	// Asks AudioCacheUpdater to mark the item as downloaded in another cache file
	private static void startSetDownloaded(AudioCacheService service, String audioCacheFilename,
	                                       String key, String path, Intent sourceIntent)
	{
		// If the cache filename, key or path is missing, the other cache file is left untouched.
		if ((audioCacheFilename == null) || (audioCacheFilename.isEmpty()))
		{
			return;
		}
		if ((key == null) || (key.isEmpty()))
		{
			return;
		}
		if ((path == null) || (path.isEmpty()))
		{
			return;
		}
		Intent intent = new Intent("com.mivorio.dev741423.app815145.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, service.getApplicationContext(), AudioCacheUpdater.class);
		// The source extras are copied first, so extras such as AUTOPLAY and AUTOPLAY_INTENT from
		// the downloader's broadcast carry over. The three explicit extras below then overwrite
		// any entries with the same names.
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev741423.app815145.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.KEY", key);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.PATH", path);
		ContextCompat.startForegroundService(service, intent);
	}

	/**
	 * With no live map, an empty item is returned instead of null.
	 */
	public final CacheItem getItem(String key)
	{
		if (cache != null)
		{
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final void setDownloaded(String key, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(key, downloaded);
		}
	}

	public final boolean hasEntry(String key)
	{
		if (cache != null)
		{
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isDownloaded(String key)
	{
		if (cache != null)
		{
			return cache.isDownloaded(key);
		}
		return false;
	}

	/**
	 * With no live map, an empty string is returned.
	 */
	public final String getPath(String key)
	{
		if (cache != null)
		{
			return cache.getPath(key);
		}
		return "";
	}

	/**
	 * The full path of a file path stored in a cache item; a bare name is taken to lie in the
	 * download folder.
	 */
	public final String getCachedFilePath(String path)
	{
		File file = new File(path);
		// An absolute path comes back unchanged. Without a map there is no directory to resolve
		// against, so a relative path also comes back as is. Example: "a.mp3" with directory "/d"
		// gives "/d/a.mp3".
		if (file.isAbsolute() || cache == null)
		{
			return path;
		}
		return new File(cache.getDirectory(), path).getPath();
	}

	public final void setStatus(String key, CacheItem.CacheStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setProgress(String key, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	/**
	 * An empty name is ignored, and a null map removes the entry for that name.
	 */
	public static void putCache(String packageName, AudioCacheMap cache)
	{
		if ((packageName == null) || (packageName.length() <= 0))
		{
			return;
		}
		if (caches == null)
		{
			caches = new ConcurrentHashMap<>();
		}
		if (caches != null)
		{
			if (cache != null)
			{
				caches.put(packageName, cache);
			}
			else
			{
				caches.remove(packageName);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before any map has been stored.
	 */
	public static AudioCacheMap getCache(String packageName)
	{
		if ((packageName != null) && (packageName.length() > 0) && (caches != null))
		{
			return caches.get(packageName);
		}
		return null;
	}

	/**
	 * Writes to currentFilename only when a change is newer than the last confirmed save;
	 * startSave skips the write if currentFilename is empty.
	 */
	private void saveIfChanged()
	{
		if (hasChanges())
		{
			long now = System.currentTimeMillis();
			startSave(currentFilename, cache);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients get a ServiceBinder built around this instance and call its public methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// From API 26 a notification channel is required. The "audio_cache" channel is low
		// importance, hidden on the lock screen, with no badge, lights or vibration, and the
		// builder below posts to it.
		if (Build.VERSION.SDK_INT >= 26)
		{
			this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("audio_cache",
					this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		else
		{
			this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		}
		// Replaces a null map or the shared EMPTY instance with a map of its own, so later writes
		// do not land on EMPTY.
		if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY))
		{
			this.cache = new AudioCacheMap(this.deleteListener);
		}
		// statusListener is declared after cache, so it is still null when cache is built. It is
		// therefore attached here.
		this.cache.statusListener = this.statusListener;
		// Each helper gets its own receiver on the local broadcast manager, filtered on that
		// helper's reply actions. onDestroy unregisters each one and sets it back to null.
		if (this.downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev741423.app815145.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}
		if (this.saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev741423.app815145.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
				// Starts with no save counted as running, so the first startSave is not skipped.
				this.saveFilename = "";
			}
		}
		if (this.loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
				this.loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev741423.app815145.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev741423.app815145.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service
		// is running.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev741423.app815145.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.mivorio.dev741423.app815145.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the current cache file, if there is
			// one.
			if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
			{
				filename = this.currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
			// last confirmed save.
			if (!intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.ONLY_IF_CHANGED", false) ||
					hasChanges())
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.mivorio.dev741423.app815145.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
			{
				filename = this.currentFilename;
			}
			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev741423.app815145.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.mivorio.dev741423.app815145.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev741423.app815145.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
			deleteDownload(fromUri);
		}

		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	public void onDestroy()
	{
		// Receivers are unregistered before the final save.
		if (this.downloaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// saveFilename is cleared before saveIfChanged, so the final save is not rejected as a
			// repeat of a save still marked as running.
			this.saveFilename = "";
		}
		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if (this.cache != null)
		{
			// startSave may have left this map in the static caches, where it can outlive the
			// service, so its listeners are cut loose before the reference is dropped.
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		super.onDestroy();
	}

	public void onLowMemory()
	{
		super.onLowMemory();
	}

	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	private void saveCache(String filename)
	{
		startSave(filename, this.cache);
	}

	private void startSave(String filename, AudioCacheMap cache)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}
		// A save of the same filename already in flight is not started again.
		if ((cache == null) || (filename.equals(this.saveFilename)))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The intent carries only the filename, so the map is first published in caches under that
		// name.
		putCache(filename, cache);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILENAME", filename);
		// Set before the start, so any helper reply for this name is matched by the saver
		// receiver.
		this.saveFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	private boolean hasChanges()
	{
		// Example: a change at 5000 ms after a save confirmed at 4000 ms gives true. A save
		// confirmed at 6000 ms then makes it false until the next change.
		return (this.changedTime > this.savedTime);
	}

	/**
	 * Asks the loader to read another cache file so that its entries can be combined with the live
	 * map. The merge itself happens in mergeAndDelete when the LOADED reply arrives.
	 */
	public final void loadAndMerge(String filename)
	{
		if (filename.length() <= 0)
			return;

		boolean notFound = false;
		if (filename.length() > 0)
		{
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// A file that a past merge or failed lookup marked through markNotFound is not
				// requested again; the flag is stored in SharedPreferences and persists.
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
		}

		if (notFound)
		{
			return;
		}

		// The current file is already the live map, so there is nothing to merge.
		if (filename.equals(this.currentFilename))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILENAME", filename);
		// MERGE_AND_DELETE is read back from the loader's replies, where it sends them to the
		// merge path of the loader receiver.
		intent.putExtra("com.mivorio.dev741423.app815145.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Switches the live map to another cache file. The very first file takes over the entries
	 * collected while no file was set. A later switch first publishes and saves the old file's
	 * map, then moves on without merging.
	 */
	public final void setFile(String filename)
	{
		if (filename.length() <= 0)
		{
			return;
		}
		if (this.cache != null)
		{
			if (filename.equals(this.currentFilename))
			{
				return;
			}
			if (this.currentFilename == null || this.currentFilename.length() <= 0)
			{
				setCurrentFile(filename, true);
				return;
			}
			putCache(this.currentFilename, this.cache);
			saveCache(this.currentFilename);
		}
		setCurrentFile(filename, false);
	}

	/**
	 * If no map is stored under the name yet, a fresh empty map becomes live at once and a load is
	 * started for it. A stored map gets this service's listeners and, when mergeCurrent is set,
	 * takes in the entries of the map being replaced.
	 */
	private void setCurrentFile(String filename, boolean mergeCurrent)
	{
		AudioCacheMap map = getCache(filename);
		if (map == null)
		{
			map = new AudioCacheMap(this.deleteListener);
			map.statusListener = statusListener;
			// The new map is live before the load completes, so items touched meanwhile land in
			// it. When LOADED arrives, the receiver calls back here with mergeCurrent set.
			cache = map;
			putCache(filename, map);
			loadFile(filename);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (mergeCurrent && (cache != null) && (map != cache))
			{
				map.mergeFrom(cache);
			}
			cache = map;
		}
		currentFilename = filename;
	}

	/**
	 * Called when a MERGE_AND_DELETE load finishes. It returns true only when a merge took place.
	 * The loaded map takes in the live entries, becomes the live map and is stored under
	 * currentFilename. The loaded file is then deleted, flagged as not found and removed from
	 * caches, so loadAndMerge will not fetch it again.
	 */
	static boolean mergeAndDelete(AudioCacheService service, String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return false;
		}
		// Merging the current file into itself is refused.
		if (filename.equals(service.currentFilename))
		{
			return false;
		}
		AudioCacheMap fromCache = getCache(filename);
		if (fromCache == null)
		{
			return false;
		}
		if (fromCache != null)
		{
			fromCache.deleteListener = service.deleteListener;
			fromCache.statusListener = service.statusListener;
			if ((fromCache != service.cache) && (service.cache != null))
			{
				fromCache.mergeFrom(service.cache);
			}
			service.cache = fromCache;
			// From here on, a save of currentFilename writes the merged result.
			putCache(service.currentFilename, service.cache);
		}
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// cache file lives. Deletion runs in the background, and its result is not used.
		File databaseFile = service.getFileStreamPath(filename);
		final String databasePath = databaseFile.getAbsolutePath();
		if (databaseFile.exists())
		{
			FileDeleteTask task = new FileDeleteTask(
					new FileDeleteTask.DeleteCallback()
					{
						public final void onDeleted(boolean success)
						{
							// nothing to do
						}
					});
			task.execute(databasePath);
		}
		markNotFound(service, filename);
		if ((filename != null) && (filename.length() > 0) && (caches != null))
		{
			caches.remove(filename);
		}
		return true;
	}

	/**
	 * Starts a load of filename unless the same load is already running. Only the loader receiver
	 * clears loadingFilename, once the load ends.
	 */
	final void loadFile(String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}
		if (filename.equals(this.loadingFilename))
		{
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILENAME", filename);
		this.loadingFilename = filename;
		startService(intent);
		// A load queued in nextFilename is no longer needed once it has been started directly.
		if (filename.equals(this.nextFilename))
		{
			this.nextFilename = "";
		}
	}

	public final boolean startDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is already cached with its file on disk, or
	 * has been queued. Returns false when there is no map, the URI is empty, or CachePreferences
	 * forbids caching.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
		{
			return true;
		}
		// The counter is raised and foreground started before any check. Every early exit calls
		// finishDownload to undo the raise. Example: two downloads raise it to 2, one ends and
		// leaves 1, so the notification stays.
		Notification notification = getNotificationBuilder().setContentText("").build();
		++this.activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		if (cache == null)
		{
			finishDownload(this);
			return false;
		}
		if ((fromUri == null) || (fromUri.length() <= 0))
		{
			finishDownload(this);
			return false;
		}
		// An item marked downloaded whose file has vanished falls through to a fresh download.
		if (!overwrite && cache.isDownloaded(fromUri))
		{
			final String path = cache.getPath(fromUri);
			if (new File(path).exists())
			{
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(intent);
				finishDownload(this);
				return true;
			}
		}
		if (!CachePreferences.canCache())
		{
			finishDownload(this);
			return false;
		}
		// The target path is created and stored in the item before the intent is built, and
		// TO_PATH reads it back from the map.
		cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
		new File(cache.getDirectory()).mkdirs();
		String filename = cache.createPath(fromUri);
		cache.setPath(fromUri, filename);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", cache.getPath(fromUri));
		intent.putExtra("com.mivorio.dev741423.app815145.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", autoplay);
		// The downloader receiver compares this extra on incoming broadcasts with currentFilename
		// to decide which cache file a result belongs to.
		intent.putExtra("com.mivorio.dev741423.app815145.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.mivorio.dev741423.app815145.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev741423.app815145.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Recorded after the start, so a repeat call for the same URI returns early through
		// isPending.
		addPending(fromUri);
		return true;
	}

	public final void cancelDownload(String fromUri)
	{
		if (cache == null)
		{
			return;
		}
		if ((fromUri == null) || (fromUri.length() <= 0))
		{
			return;
		}
		CacheItem.CacheStatus status = cache.getStatus(fromUri);
		// Only a queued or running download is cancelled. The status only changes when the
		// downloader's CANCELLED broadcast reaches the receiver.
		if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
		{
			Intent intent = new Intent("com.mivorio.dev741423.app815145.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev741423.app815145.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev741423.app815145.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Returns false when there is no map, no URI, caching is disabled, or the item is not marked
	 * downloaded. Returns true when the item was reset or a background delete was started. An
	 * empty stored path returns true and leaves the item unchanged.
	 */
	public final boolean deleteDownload(String fromUri)
	{
		if (cache == null)
		{
			return false;
		}
		if ((fromUri == null) || (fromUri.length() <= 0))
		{
			return false;
		}
		if (!CachePreferences.canCache())
		{
			return false;
		}
		if (!cache.isDownloaded(fromUri))
		{
			return false;
		}
		final String path = cache.getPath(fromUri);
		if ((path == null) || (path.length() <= 0))
		{
			return true;
		}
		// The file is already gone, so the item is reset at once with no delete task and no
		// DELETED broadcast.
		if (!new File(path).exists())
		{
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
			return true;
		}
		FileDeleteTask deleteTask = new FileDeleteTask(
				new FileDeleteTask.DeleteCallback()
				{
					// Runs when the background delete ends. It reads the cache field at that
					// moment, not the map that was live when the delete began.
					public final void onDeleted(boolean success)
					{
						if (success)
						{
							cache.setDownloaded(fromUri, false);
							cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
							broadcastDeleted(fromUri, path);
						}
						else
						{
							broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
						}
					}
				}
		);
		deleteTask.execute(path);
		return true;
	}

	/**
	 * Persists a "notfound_" flag for filename in the private "AudioCacheService" preferences;
	 * apply writes it in the background.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename == null) || (filename.length() <= 0))
		{
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null)
		{
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
		{
			return;
		}
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * This variant sends an empty FILE and no message, so listeners cannot tell which item failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles the loader's replies. A merge load goes through mergeAndDelete. A plain load is
	 * applied only if it is for the current file, so a load that finishes after setFile has moved
	 * to another file does not replace the live map.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// A successful merge counts as a change, so the merged map is saved later.
						if (AudioCacheService.mergeAndDelete(AudioCacheService.this, filename))
						{
							changedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						if (filename.equals(currentFilename))
						{
							// Makes the map stored under this name live, taking in whatever the
							// live map gathered while loading.
							setCurrentFile(filename, true);
							if (filename.equals(nextFilename))
							{
								nextFilename = "";
							}
							changedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename)))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.MERGE_AND_DELETE", false);
				// During a merge, a missing file is flagged so it is not requested again. For a
				// plain load it is an error only if it is the load being awaited.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if ((filename != null) && (filename.equals(loadingFilename)))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are ignored; the live map stays as it was.
				if (!mergeAndDelete)
				{
					if ((filename != null) && (filename.equals(loadingFilename)))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the saver's replies for the running save only. Whatever the outcome, the save slot
	 * is freed and any queued nextFilename is loaded.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev741423.app815145.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				if ((filename != null) && (filename.equals(saveFilename)))
				{
					// Stamps the confirmed save, so hasChanges stays false until the next status
					// change.
					savedTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev741423.app815145.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saveIntent);
					saveFilename = "";
					if ((nextFilename != null) && (nextFilename.length() > 0))
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				if ((filename != null) && (filename.equals(saveFilename)))
				{
					broadcastCancelled(filename);
					saveFilename = "";
					if ((nextFilename != null) && (nextFilename.length() > 0))
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FILENAME");
				if ((filename != null) && (filename.equals(saveFilename)))
				{
					broadcastError();
					saveFilename = "";
					if ((nextFilename != null) && (nextFilename.length() > 0))
					{
						loadFile(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast names the current cache file. Otherwise the URI must already
			// be in the live map for the event to touch it.
			boolean currentFile = (audioCacheFilename != null)
					&& audioCacheFilename.equals(currentFilename);
			if ("com.mivorio.dev741423.app815145.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				// An event for another cache file whose URI is not in the live map is dropped.
				if (!currentFile && !cache.contains(fromUri))
				{
					return;
				}
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.TO_PATH");
				cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				addPending(fromUri);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", filename);
				localBroadcastManager.sendBroadcast(downloadingIntent);
			}
			if ("com.mivorio.dev741423.app815145.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				// Marks the item downloaded, fires the autoplay intent if one was requested, and
				// releases the pending entry. A cancelled autoplay intent is ignored.
				if (currentFile || cache.contains(fromUri))
				{
					String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.TO_PATH");
					cache.setDownloaded(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					if (intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Read before removePending. finishDownload then runs only for downloads this
					// service counted, or for the current file.
					boolean wasPending = currentFile || isPending(fromUri);
					removePending(AudioCacheService.this, fromUri);
					broadcastDownloaded(fromUri, filename);
					if (wasPending)
					{
						finishDownload(AudioCacheService.this);
					}
				}
				// A result for another cache file is passed to the updater so that file is marked
				// too, even when the live map also had the URI.
				if (!currentFile)
				{
					startSetDownloaded(AudioCacheService.this, audioCacheFilename, fromUri,
							intent.getStringExtra("com.mivorio.dev741423.app815145.extra.TO_PATH"),
							intent);
				}
				return;
			}
			if ("com.mivorio.dev741423.app815145.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!currentFile && !cache.contains(fromUri))
				{
					return;
				}
				long progress = intent.getLongExtra("com.mivorio.dev741423.app815145.extra.PROGRESS_BYTES", 0);
				long max = intent.getLongExtra("com.mivorio.dev741423.app815145.extra.TOTAL_BYTES", 0);
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.TO_PATH");
				// The notification shows only the last path segment of TO_PATH.
				String contentText = filename != null ? getFileName(filename) : "";
				Notification notification = getNotificationBuilder().setContentText(contentText)
						.setProgress((int) max, (int) progress, false).build();
				// Uses the same id as startForeground, so it updates the foreground notification
				// instead of adding another.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.mivorio.dev741423.app815145.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!currentFile && !cache.contains(fromUri))
				{
					return;
				}
				// The status is set whenever the event belongs here. The counter is lowered only
				// for downloads this service was tracking.
				cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				if (currentFile || isPending(fromUri))
				{
					removePending(AudioCacheService.this, fromUri);
					finishDownload(AudioCacheService.this);
				}
			}
			else if ("com.mivorio.dev741423.app815145.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
				{
					return;
				}
				if (!currentFile && !cache.contains(fromUri))
				{
					return;
				}
				cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
				// The ERROR_MESSAGE text is forwarded, with the URI in the FILE extra as in
				// broadcastError; an empty or absent message falls back to the blank error broadcast.
				String file = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.ERROR_MESSAGE");
				if ((file != null) && (file.length() > 0))
				{
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.mivorio.dev741423.app815145.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.mivorio.dev741423.app815145.extra.ERROR_MESSAGE", file);
					errorIntent.putExtra("com.mivorio.dev741423.app815145.extra.FILE", fromUri);
					localBroadcastManager.sendBroadcast(errorIntent);
				}
				else
				{
					broadcastError();
				}
				if (currentFile || isPending(fromUri))
				{
					removePending(AudioCacheService.this, fromUri);
					finishDownload(AudioCacheService.this);
				}
			}
		}
	}

	/**
	 * Handles the updater's replies after another cache file was marked. SAVED fires autoplay from
	 * the copied extras and always sends DOWNLOADED. Every outcome lowers the counter only for a
	 * URI still pending here.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev741423.app815145.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.KEY");
				if ((key == null) || (key.length() <= 0))
					return;
				String filename = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.PATH");
				if (intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY", false))
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev741423.app815145.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}
				if (isPending(key))
				{
					removePending(AudioCacheService.this, key);
					broadcastDownloaded(key, filename);
					finishDownload(AudioCacheService.this);
				}
				else
				{
					broadcastDownloaded(key, filename);
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						removePending(AudioCacheService.this, key);
						finishDownload(AudioCacheService.this);
					}
				}
			}
			else if ("com.mivorio.dev741423.app815145.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						removePending(AudioCacheService.this, key);
						finishDownload(AudioCacheService.this);
					}
				}
			}
		}
	}

	/**
	 * Drops the set once it is empty, so isPending and addPending see null rather than an empty
	 * set.
	 */
	private static void removePending(AudioCacheService service, String fromUri)
	{
		if (service.pendingDownloads != null)
		{
			service.pendingDownloads.remove(fromUri);
			if (service.pendingDownloads.isEmpty())
			{
				service.pendingDownloads = null;
			}
		}
	}

	final boolean isPending(String fromUri)
	{
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * The set is created on first use; ArraySet ignores a URI that is added twice.
	 */
	private void addPending(String fromUri)
	{
		if (this.pendingDownloads == null)
		{
			this.pendingDownloads = new ArraySet<>();
		}
		this.pendingDownloads.add(fromUri);
	}

	/**
	 * Example: at 1 the count drops to 0, unsaved changes are written, and the notification is
	 * removed with stopForeground(true). The clamp keeps extra calls from driving the count below
	 * zero.
	 */
	static void finishDownload(AudioCacheService service)
	{
		--service.activeDownloads;
		if (service.activeDownloads <= 0)
		{
			service.activeDownloads = 0;
			service.saveIfChanged();
			service.stopForeground(true);
		}
	}

	/**
	 * Keeps the text after the last '/', or after the last '\' only if there is no '/'. Example:
	 * "/a/b.mp3" gives "b.mp3" and "c:\x\y.mp3" gives "y.mp3". A name with no separator comes back
	 * unchanged.
	 */
	static String getFileName(String filename)
	{
		if (filename == null)
		{
			return "";
		}
		int indexOfSlash = filename.lastIndexOf('/');
		if (indexOfSlash < 0)
		{
			indexOfSlash = filename.lastIndexOf('\\');
		}
		if (indexOfSlash >= 0)
		{
			filename = filename.substring(indexOfSlash + 1);
		}
		return filename;
	}

	/**
	 * Built once and reused on the "audio_cache" channel. Each call changes the shared builder, so
	 * earlier settings such as the last progress stay on it until they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}
}
