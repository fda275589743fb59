/*
 * Plain holder for artist, album and year tags; unset fields stay null.
 */
package com.mivorio.dev741423.app815145;

/**
 * The tags of a track.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
