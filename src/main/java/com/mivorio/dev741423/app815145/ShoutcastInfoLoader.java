/*
 * Fetches and parses a stream server's status page in doInBackground. The result, or null on any
 * failure, goes to the callback in onPostExecute.
 */
package com.mivorio.dev741423.app815145;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page, /7.html, of a live stream's server.
 */
public class ShoutcastInfoLoader extends InfoLoader<String, ShoutcastInfo> {

	private final InfoLoader.Callback callback;

	public ShoutcastInfoLoader(InfoLoader.Callback callback) {
		this.callback = callback;
	}

	/**
	 * The status page of the server of a stream address.
	 */
	static String getStatusPageUrl(String streamUrl) {
		Uri stream = Uri.parse(streamUrl);
		return stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streamUrls) {
		try {
			// Only the first stream URL is read.
			HttpURLConnection connection = (HttpURLConnection) new URL(getStatusPageUrl(streamUrls[0])).openConnection();
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Reads the whole page into memory before parsing.
				for (int n; (n = in.read(buffer)) > 0; )
					page.write(buffer, 0, n);
				return ShoutcastInfo.parse(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// The callback receives null when loading or parsing failed.
		callback.onInfoLoaded(info);
	}
}
