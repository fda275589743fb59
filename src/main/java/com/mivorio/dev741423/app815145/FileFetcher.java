/*
 * Downloads a URL into a file with HttpURLConnection. The status and content type are checked
 * before any body is written, and a callback receives the total size and then periodic byte
 * counts. A finally block disconnects and deletes the file unless the copy reached its end, so a
 * refused, failed or stopped download leaves nothing behind.
 */
package com.mivorio.dev741423.app815145;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
public class FileFetcher {

	public interface ProgressCallback {
		/** How many bytes arrive between two progress reports. */
		int getUpdateThreshold();

		/** Reports the bytes so far; returns true to stop the download. */
		boolean onProgress(long progressBytes);

		/** The download's size, or 0 when unknown. */
		void setTotalBytes(long totalBytes);
	}

	/**
	 * Downloads the URL to the file, asking for the accepted types. A stopped or failed download
	 * leaves no file.
	 *
	 * @throws IOException when the server answers with an error or with a refused content type,
	 *                     or the transfer fails
	 */
	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		// Set only after the copy loop ends normally; every other exit, including the early
		// return, deletes the file.
		boolean complete = false;
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Any status outside 200–299, such as 404 or 304, is treated as an error.
			if (code / 100 != 2)
				throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			// Only the media type is compared, lower-cased and without parameters, so "Text/HTML;
			// charset=utf-8" is matched as "text/html".
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase()))
				throw new IOException(fromUri + ": refused content type " + contentType);
			// getContentLength gives -1 when the size is unknown, and that becomes 0 here.
			long total = Math.max(connection.getContentLength(), 0);
			if (callback != null)
				callback.setTotalBytes(total);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				long received = 0, reported = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					received += n;
					// Reports once at least the threshold has arrived since the last report. With
					// 16 KB reads and a 64 KB threshold, that is every fourth full read.
					if (callback != null && received - reported >= callback.getUpdateThreshold()) {
						reported = received;
						// Returning here closes both streams, and then the finally block deletes
						// the partial file.
						if (callback.onProgress(received))
							return;
					}
				}
			}
			complete = true;
		} finally {
			connection.disconnect();
			if (!complete)
				file.delete();
		}
	}
}
