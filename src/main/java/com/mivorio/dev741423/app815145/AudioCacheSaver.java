/*
 * Saves one registered download-cache map per intent on the worker thread. The map is looked up by
 * the file name extra. A name with no registered map answers ERROR without writing.
 */
package com.mivorio.dev741423.app815145;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the download-cache map registered with AudioCacheService under a file name to that file
 * of the app's files folder, and answers SAVED or ERROR. It runs in the foreground, as it is
 * started that way.
 */
public class AudioCacheSaver extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev741423.app815145";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The notification is shown on create, before any work, because the service was started as
		// a foreground service.
		AudioCacheUpdater.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String reply = "ERROR";
		if (map != null) {
			try {
				// The whole map is written over the file each time.
				map.write(getFileStreamPath(filename));
				reply = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PACKAGE + ".AudioCacheSaver.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
