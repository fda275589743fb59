/*
 * Runs one load request per intent on the IntentService's worker thread. Its only input is the
 * file name extra. Its reply is a local broadcast whose action ends in the outcome, and the reply
 * carries the name back with the merge flag.
 */
package com.mivorio.dev741423.app815145;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a download-cache file of the app's files folder, registers its map with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String PACKAGE = "com.mivorio.dev741423.app815145";
	static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String reply;
		// getFileStreamPath resolves the plain name inside the app's files folder.
		File file = getFileStreamPath(filename);
		// When the file is missing, the registered maps are left untouched and the reply is
		// FILE_NOT_FOUND.
		if (!file.isFile()) {
			reply = "FILE_NOT_FOUND";
		} else {
			try {
				// Both an unreadable file and bad JSON end up here, because read wraps JSON errors
				// in IOException.
				AudioCacheService.putCache(filename, AudioCacheMap.read(file));
				reply = "LOADED";
			} catch (IOException e) {
				e.printStackTrace();
				reply = "ERROR";
			}
		}
		// The action is the prefix plus the outcome, for example
		// "….AudioCacheLoader.broadcast.LOADED".
		Intent broadcast = new Intent(PACKAGE + ".AudioCacheLoader.broadcast." + reply);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The loader never acts on the merge flag. It echoes it back so the receiver can decide
		// whether to merge the loaded map and delete the file.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
