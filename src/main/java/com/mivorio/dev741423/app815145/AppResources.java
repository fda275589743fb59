package com.mivorio.dev741423.app815145;

/**
 * Styleable attribute arrays that the app's views share with the design library.
 */
public class AppResources {
	public static class Styleables {
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
