/*
 * Handles one intent per call on the IntentService worker. It names the file, downloads a web
 * track into the cache directory (a bundled asset is read in place), and writes a media-store row
 * plus the sound's bytes. It then sets the row's URI as the default sound for the requested type.
 * From API 29 the row is inserted first and the bytes are written through the resolver. Below 29
 * the file is written first and its path is recorded in the row. The temporary download is always
 * deleted, and the outcome goes out as a local broadcast.
 */
package com.mivorio.dev741423.app815145;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the shared storage's folder for its kind of sound, adds it to the media
 * store and makes it the default ringtone, notification sound or alarm sound. It answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev741423.app815145.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Alarm goes to Alarms, notification to Notifications, and any other type to Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// An asset keeps the last segment of its path; a web track gets the name URLUtil guesses
		// from its URL.
		String name = item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null);
		// A temporary copy in the app's cache directory. The finally block deletes it whether or
		// not the steps succeed.
		File download = new File(getCacheDir(), name);
		String result = "RINGTONE_SET";
		try {
			// Bundled assets need no download; openTrack reads them straight from the assets.
			if (!item.isAsset())
				FileFetcher.download(item.uri, download, "audio/*", null, null);

			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file name's extension; an unknown extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri sound;
			// From API 29 the row is inserted first, with a relative path, and the bytes go
			// through the URI the media store returns.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (sound == null)
					throw new IOException("The media store did not take " + name);
				// copy closes both streams when it finishes.
				copy(openTrack(item, folder, download), resolver.openOutputStream(sound));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// Creates the public folder if it is missing, so the FileOutputStream can open the
				// file.
				file.getParentFile().mkdirs();
				copy(openTrack(item, folder, download), new FileOutputStream(file));
				// Below API 29 the row points at the file already written.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (sound == null)
					throw new IOException("The media store did not take " + file);
			}
			// Runs only after the row exists and its bytes are written; any earlier failure skips
			// it.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			download.delete();
		}
		// The action is PREFIX plus RINGTONE_SET or ERROR. Because CATEGORY_DEFAULT is added, a
		// receiver's filter must list that category to match.
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The bundled track, or the downloaded copy of a track on the web.
	 */
	private InputStream openTrack(AudioItem item, String folder, File download) throws IOException {
		// Asset paths come from Playlist.assetPath, combining the playlist folder and the item's
		// uri.
		return item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri)) : new FileInputStream(download);
	}

	private static void copy(InputStream from, OutputStream to) throws IOException {
		try (InputStream in = from; OutputStream out = to) {
			byte[] buffer = new byte[8192];
			// Copies until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
	}
}
