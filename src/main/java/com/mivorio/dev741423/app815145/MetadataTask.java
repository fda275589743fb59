/*
 * Only declares the listener that receives a live stream's metadata, or the failure of fetching
 * it.
 */
package com.mivorio.dev741423.app815145;

/**
 * A request for a live stream's metadata.
 */
public class MetadataTask {

	public interface Listener {
		void onMetadata(ShoutcastInfo result);

		/** The failed request's address and its response code; -1 and -3 mark a bad status page. */
		void onFailure(String html, int responseCode);
	}
}
