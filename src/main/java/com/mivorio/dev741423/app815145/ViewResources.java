package com.mivorio.dev741423.app815145;

/**
 * Styleable attribute arrays of the app's own views.
 */
public class ViewResources {
	public static class Styleables {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
