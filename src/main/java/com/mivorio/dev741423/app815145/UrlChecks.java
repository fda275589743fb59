/*
 * Classifies a Uri by scheme (app link, WebView page, tel:) and prepares text for messages,
 * cutting long text to 60 characters plus an ellipsis.
 */
package com.mivorio.dev741423.app815145;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Tells what kind of link a URL is, and how to show it in a message.
 */
public class UrlChecks {

	private static final int MAX_DISPLAY_LENGTH = 60;
	/**
	 * Stored in lower case; opensInWebView lower-cases the scheme before looking it up.
	 */
	private static final List<String> WEB_VIEW_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");

	/**
	 * A link to a screen of this app: mivorio://&lt;screen class&gt;/&lt;page&gt;.
	 */
	public static boolean isAppLink(Uri uri) {
		// Null-safe, and the scheme match ignores case.
		return uri != null && "mivorio".equalsIgnoreCase(uri.getScheme());
	}

	/**
	 * Web and local pages stay in the WebView; other schemes belong to other apps.
	 */
	public static boolean opensInWebView(Uri uri) {
		// A relative URI, which has no scheme, never opens in the WebView.
		return uri.getScheme() != null && WEB_VIEW_SCHEMES.contains(uri.getScheme().toLowerCase());
	}

	public static String getDisplayUrl(Uri uri) {
		return uri.toString();
	}

	public static String shortenForDisplay(String text) {
		// Text of 75 characters becomes its first 60 plus "…", 61 in all; text of 60 or fewer
		// stays as it is.
		return text.length() > MAX_DISPLAY_LENGTH ? text.substring(0, MAX_DISPLAY_LENGTH) + "\u2026" : text;
	}

	/**
	 * The number of a tel: link, also when written tel://number.
	 */
	public static String getPhoneNumber(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		return number.startsWith("//") ? number.substring(2) : number;
	}

	public static Uri getTelUri(Uri uri) {
		return Uri.parse("tel:" + getPhoneNumber(uri));
	}
}
