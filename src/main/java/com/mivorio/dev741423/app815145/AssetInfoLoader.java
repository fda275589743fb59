/*
 * Points a MediaMetadataRetriever at a bundled asset, so the shared tag-loading code can read that
 * track's tags.
 */
package com.mivorio.dev741423.app815145;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track.
 */
public class AssetInfoLoader extends InfoLoader.TagLoader<AssetFileDescriptor> {

	public AssetInfoLoader(InfoLoader.Listener listener) {
		super(listener);
	}

	public AssetInfoLoader(InfoLoader.Callback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
		// An asset's descriptor can cover a larger file than the track, so only its start offset
		// and length are passed as the track's data.
		retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
	}
}
