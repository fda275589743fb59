/*
 * Asks the download-cache service to save the cache whenever a screen stops.
 */
package com.mivorio.dev741423.app815145;

import android.app.Activity;
import android.content.Intent;

public class ActivityHelper {

	/**
	 * When a screen stops, the download cache is saved if it changed.
	 */
	public static void handleStop(Activity activity) {
		Intent save = new Intent("com.mivorio.dev741423.app815145.AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class);
		// With this flag set, an unchanged cache is not written again.
		save.putExtra("com.mivorio.dev741423.app815145.extra.ONLY_IF_CHANGED", true);
		activity.startService(save);
	}
}
