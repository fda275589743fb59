/*
 * Shows the downloading notification once on create. Then, for each request, it gets the map for
 * the given file name: the one registered with AudioCacheService, otherwise one read from the
 * file, otherwise a new empty one. It marks the track downloaded at its path and writes the whole
 * map back to the file. A registered map is changed in memory too, so its status listener hears
 * DOWNLOADED.
 */
package com.mivorio.dev741423.app815145;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a download-cache file other than the current one: the track is
 * marked downloaded with its path and the file is written again. It answers SAVED, with the
 * request's autoplay extras, or ERROR. It runs in the foreground, as it is started that way.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev741423.app815145";
	private static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
	private static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
	private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PACKAGE + ".extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Shows the download notification of AudioCacheService's channel for a service started in the
	 * foreground.
	 */
	static void startForeground(Service service) {
		// AudioCacheSaver uses this builder too, so both show the same downloading notification.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		// Both services pass the same notification id, so while both run the one notification is
		// replaced rather than doubled.
		service.startForeground(R.id.audio_cache_file_notification, notification);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Here the file name comes from the AUDIO_CACHE_FILENAME extra, not from the loader's
		// FILENAME extra.
		String filename = intent.getStringExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent broadcast;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
				map = file.isFile() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
			map.setPath(key, path);
			map.setDownloaded(key, true);
			// The status is set last, so a listener told of DOWNLOADED already finds the path and
			// the downloaded flag in place.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(file);
			broadcast = new Intent(PACKAGE + ".AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA_PATH, path);
			broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			// The cast picks the Parcelable overload of putExtra for the generic
			// getParcelableExtra result. A missing extra is passed on as null.
			broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} catch (IOException e) {
			e.printStackTrace();
			broadcast = new Intent(PACKAGE + ".AudioCacheUpdater.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
