/*
 * Callback through which tag reading hands back its TrackInfo.
 */
package com.mivorio.dev741423.app815145;

public interface TrackInfoListener {
	/** Gets the tags of a track, or null when they could not be read. */
	void onTrackInfo(TrackInfo result);
}
