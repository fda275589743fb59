/*
 * Two choices for episodes: play them from the network, or fetch the file before playing.
 */
package com.mivorio.dev741423.app815145;

/**
 * How podcast episodes are played by default: streamed, or downloaded first.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
