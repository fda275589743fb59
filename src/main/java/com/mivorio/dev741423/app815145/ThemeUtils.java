/*
 * Static helpers that either build a Theme from a style or activity class, or read attribute
 * values from one. Colour helpers fall back to black and to a 0.5 disabled alpha when the theme
 * lacks the attribute.
 */
package com.mivorio.dev741423.app815145;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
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
		// Builds a fresh Theme, not the context's own theme.
		return forTheme(context, getActivityThemeResId(context, className));
	}

	/**
	 * A theme made of the given style.
	 */
	public static Resources.Theme forTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Passing true lets the style override any value already in the theme.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	static int getActivityThemeResId(Context context, String className) {
		try {
			// ActivityInfo.getThemeResource gives the activity's own theme, or the application's
			// theme when the activity sets none.
			return context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// A class not declared in the manifest gets the application's theme.
			return context.getApplicationInfo().theme;
		}
	}

	/**
	 * The resource an attribute of the theme points to, or 0.
	 */
	public static int getResourceId(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		// References are followed, so an attribute pointing at another attribute still yields the
		// final resource; a missing attribute gives 0.
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The colour an attribute of the context's theme holds.
	 */
	public static int getAttrColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The result is ignored. An attribute that does not resolve leaves data at 0, which is
		// transparent black.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * The colour of text and icons in the theme.
	 */
	public static int getForegroundColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		// Black when the theme has no primary text colour.
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}

	/**
	 * The colour dimmed as the theme dims disabled things, for controls that are off.
	 */
	public static int getTintColor(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		// 0.5 when the theme defines no disabledAlpha.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Scales the colour's own alpha. For example, with alpha 0.5, an opaque colour (alpha 255)
		// gets round(127.5) = 128.
		return ColorUtils.setAlphaComponent(color, Math.round(alpha * Color.alpha(color)));
	}
}
