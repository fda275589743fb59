/*
 * Stand-in for the ad service's settings: the screens read their ad mode from it; no ads are set up.
 */
package com.mivorio.dev741423.app815145;

public class AdConfig {
	public static class Settings {
		public static int mode;
	}
}
