/*
 * Looks up the theme declared for the context's own class through ThemeUtils. getAppName reads
 * only the app_name string, whatever the theme id.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;

/**
 * Resolves a screen's theme.
 */
public class ThemeResolver {

	/**
	 * The resource id of the theme the screen runs with.
	 */
	public static int resolve(Context context) {
		return ThemeUtils.getActivityThemeResId(context, context.getClass().getName());
	}

	/**
	 * The app's name.
	 */
	public static String getAppName(Context context, int themeResId) {
		return context.getString(R.string.app_name);
	}
}
