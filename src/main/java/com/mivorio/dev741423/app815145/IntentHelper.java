/*
 * Builds and starts intents for links. App links become an explicit intent for a screen class
 * found by name, and SMS links use send-to or view depending on the scheme. Any other URL goes to
 * whichever app views it.
 */
package com.mivorio.dev741423.app815145;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps and screens that links lead to.
 */
public class IntentHelper {

	public static final String NAVIGATION_PAGE = "com.mivorio.dev741423.app815145.NAVIGATION_PAGE";

	/**
	 * Opens the screen of an app link, mivorio://&lt;screen class&gt;/&lt;page&gt;, on the page
	 * given by the link's path. False when there is no such screen.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		try {
			Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
			intent.putExtra(NAVIGATION_PAGE, uri.getPath());
			activity.startActivity(intent);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * The intent for an sms: or smsto: link.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		// Only "smsto" uses ACTION_SENDTO; any other scheme, including "sms", views the URI.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens a URL in the app that views it.
	 *
	 * @throws ActivityNotFoundException when no app views it
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
