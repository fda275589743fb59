/*
 * Stand-in for the analytics service: gives the id under which a screen would be reported; nothing
 * is reported.
 */
package com.mivorio.dev741423.app815145;

import android.app.Activity;

public class AnalyticsHelper {
	public static int getActivityId(Activity activity) {
		return activity.getClass().getName().hashCode();
	}
}
