/*
 * Holds the callback that AudioCacheMap uses to report status changes.
 */
package com.mivorio.dev741423.app815145;

/**
 * Follows the download cache.
 */
public interface AudioCacheListener {

	interface StatusCallback {
		/**
		 * Gets the track address and its new status each time AudioCacheMap.setStatus runs.
		 */
		void onStatus(String fromUri, CacheItem.CacheStatus status);
	}
}
