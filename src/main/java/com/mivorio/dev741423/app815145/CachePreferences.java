/*
 * Answers the download cache's settings from constants that are fixed at build time.
 */
package com.mivorio.dev741423.app815145;

/**
 * The download cache's settings in this build.
 */
public class CachePreferences {

	/** Tracks can be downloaded, and downloaded files kept and deleted. */
	private static final boolean CACHE_ENABLED = true;
	/** Downloads left queued are started again when a screen finds them. */
	private static final boolean AUTO_DOWNLOAD = true;

	/**
	 * Both answers come from compile-time constants, so here they are always true.
	 */
	public static boolean canCache() {
		return CACHE_ENABLED;
	}

	public static boolean isDownloadEnabled() {
		return AUTO_DOWNLOAD;
	}
}
