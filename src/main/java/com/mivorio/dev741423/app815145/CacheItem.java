/*
 * One entry of the download cache: download flag, file path, status and play position, with a
 * shared default item for unknown tracks.
 */
package com.mivorio.dev741423.app815145;

/**
 * What the download cache knows of one track.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Shared by every getItem of an unknown track, so its defaults are NONE, null path, not
	 * downloaded and 0.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** Whether the track's file has been downloaded. */
	public boolean cached;
	/** Where the track's file is or will be. */
	public String filePath;
	public CacheStatus status = CacheStatus.NONE;
	/** The position to play from, in milliseconds. */
	public int progress;

	/**
	 * The item of a track the cache does not know.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
