/*
 * Decides which app store the build targets from one fixed constant, builds a Samsung store link,
 * and opens store links with a fallback to a web link.
 */
package com.mivorio.dev741423.app815145;

import android.content.ActivityNotFoundException;
import android.content.Context;

/**
 * Links to apps in the app store that this build is published in.
 */
public class MarketLinks {

	private static final String AMAZON = "amazon";
	private static final String SAMSUNG = "samsung";
	private static final String GOOGLE_PLAY = "google_play";

	/**
	 * The store this build is made for.
	 */
	private static final String STORE = GOOGLE_PLAY;

	/**
	 * STORE is GOOGLE_PLAY, so this method and isSamsung both return false in this build.
	 */
	public static boolean isAmazon() {
		return AMAZON.equals(STORE);
	}

	public static boolean isSamsung() {
		return SAMSUNG.equals(STORE);
	}

	public static String getSamsungAppLink(String packageName) {
		return "samsungapps://ProductDetail/" + packageName;
	}

	/**
	 * Opens the store link, or the web link when no app takes the store link.
	 */
	public static void openLink(Context context, String storeLink, String webLink) {
		try {
			IntentHelper.openUrl(context, storeLink);
		} catch (ActivityNotFoundException e) {
			// If no app views the web link either, the ActivityNotFoundException reaches the
			// caller.
			IntentHelper.openUrl(context, webLink);
		}
	}
}
