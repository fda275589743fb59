package com.mivorio.dev741423.app815145;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads values from themes.
 */
public class ThemeUtils {

	/**
	 * The theme that the screen of the given class is started with; a class that is no screen of
	 * the manifest gets the application's theme.
	 */
	public static Resources.Theme getActivityTheme(Context context, String className) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(getActivityThemeResId(context, className), true);
		return theme;
	}

	static int getActivityThemeResId(Context context, String className) {
		try {
			return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getApplicationInfo().theme;
		}
	}

	/**
	 * The resource an attribute of the theme points to, or 0.
	 */
	public static int getResourceId(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The colour an attribute of the context's theme holds.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
