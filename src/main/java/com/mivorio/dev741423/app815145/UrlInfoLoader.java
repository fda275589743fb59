/*
 * A TagLoader for tracks addressed by URL; only how the retriever opens its source differs from
 * other tag loaders.
 */
package com.mivorio.dev741423.app815145;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class UrlInfoLoader extends InfoLoader.TagLoader<String> {

	public UrlInfoLoader(InfoLoader.Listener listener) {
		super(listener);
	}

	public UrlInfoLoader(InfoLoader.Callback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// Uses the URL-and-headers overload of setDataSource, which reads network sources, with no
		// extra request headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
