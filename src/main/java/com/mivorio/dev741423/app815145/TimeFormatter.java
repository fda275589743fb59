/*
 * Formats a playback time as minutes and zero-padded seconds.
 */
package com.mivorio.dev741423.app815145;

import java.util.Locale;

public class TimeFormatter {

	/**
	 * Milliseconds as minutes and seconds, for example 83000 as "1:23".
	 */
	public static String format(int millis) {
		// Negative times show as 0:00, and leftover milliseconds are dropped.
		int seconds = Math.max(millis, 0) / 1000;
		// Minutes do not roll into hours: 3723000 gives "62:03".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
