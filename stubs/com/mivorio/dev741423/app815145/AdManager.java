/*
 * Stand-in for the ad service: the screens ask it to load ads into their ad slot; it shows none.
 */
package com.mivorio.dev741423.app815145;

public class AdManager {
	public static void loadAds() {
	}
}
