/*
 * Turns links into the URIs given to other apps. intent: URLs are unwrapped to their data URI, and
 * phone numbers are wrapped as tel: URIs; the kind codes do not affect the result.
 */
package com.mivorio.dev741423.app815145;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URIs that the screens hand to other apps.
 */
public class UriIntents {

	/**
	 * The URI to send for a link of the given kind; the kind codes change nothing in the URI.
	 */
	public static Uri adjust(Uri uri, int code) {
		// Returns the very same Uri object.
		return uri;
	}

	public static Uri fromString(String phoneNumber, int code) {
		// The number is appended as given; the code is ignored.
		return Uri.parse("tel:" + phoneNumber);
	}

	/**
	 * An intent: URL becomes the data URI it carries; any other URI stays as it is.
	 *
	 * @throws URISyntaxException for an intent: URL that cannot be read
	 */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		if (!"intent".equalsIgnoreCase(uri.getScheme()))
			return uri;
		// Intent.parseUri reads the intent: URL's components; a malformed one throws
		// URISyntaxException.
		Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
		// An intent without data falls back to the original intent: URI.
		return data != null ? data : uri;
	}
}
