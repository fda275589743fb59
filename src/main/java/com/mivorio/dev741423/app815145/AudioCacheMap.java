/*
 * Keeps one CacheItem for each track address in a concurrent map. The getters never add entries
 * and answer defaults for unknown tracks. The setters create the entry on first use. Status
 * changes go out to the optional status listener. read and write turn the whole map into one JSON
 * object and back, with one entry per address holding downloaded, path, status and progress.
 */
package com.mivorio.dev741423.app815145;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: for each track address, its status, whether it is downloaded, where its
 * file is and where to play it from. It is kept as JSON in a file of the app's files folder.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String fromUri, String path, boolean isSuccess);
	}

	/** The download cache's file, which the audio screens give AudioCacheService. */
	static final String CACHE_FILE = "audio_cache.dat";

	/** A map that holds nothing, for while no map is set up. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Told of each status change. */
	AudioCacheListener.StatusCallback statusListener;
	/** Told of deletions the map makes. */
	DeleteListener deleteListener;

	/**
	 * ConcurrentHashMap lets the download, save and playback threads share the map. It takes no
	 * null keys, so a null track address throws.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean contains(String key) {
		return items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		// An unknown key gets the shared empty item: not downloaded, null path, status NONE and
		// progress 0. The map itself is left unchanged.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Only the setters below call this, so reading a track never adds it to the map.
	 */
	private CacheItem getOrCreate(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).cached;
	}

	public void setDownloaded(String key, boolean downloaded) {
		getOrCreate(key).cached = downloaded;
	}

	public String getPath(String key) {
		return getItem(key).filePath;
	}

	public void setPath(String key, String path) {
		getOrCreate(key).filePath = path;
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * The item is changed before the listener is told, so a listener that reads the map sees the
	 * new status.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		getOrCreate(key).status = status;
		// The field is read into a local once, so a listener cleared on another thread between the
		// check and the call cannot cause a null call.
		AudioCacheListener.StatusCallback listener = statusListener;
		if (listener != null)
			listener.onStatus(key, status);
	}

	public void setProgress(String key, int progress) {
		getOrCreate(key).progress = progress;
	}

	/**
	 * Takes in the other map's entries; they replace entries of the same track.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The CacheItem objects are put in as they are, not copied, so both maps then share them.
		items.putAll(other.items);
	}

	/**
	 * The folder downloads go to.
	 */
	public String getDirectory() {
		// It lives under the app's private files folder, as the "audio_cache" subfolder.
		return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * A file in the download folder for the track, named after it and unique to its address.
	 */
	public String createPath(String fromUri) {
		// The name is the hex hashCode of the address, an underscore, then the file name URLUtil
		// guesses from the address. Two addresses with the same last segment still get different
		// hex prefixes unless their hashes happen to collide.
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null)).getPath();
	}

	/**
	 * Reads a map written by {@link #write}.
	 */
	static AudioCacheMap read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized to the file's length, and that whole file is read as one JSON
			// text.
			byte[] bytes = new byte[(int) file.length()];
			int length = 0;
			// read may return fewer bytes than asked for, so the loop goes on until the buffer is
			// full or the stream ends.
			for (int n; length < bytes.length && (n = in.read(bytes, length, bytes.length - length)) > 0; )
				length += n;
			JSONObject json = new JSONObject(new String(bytes, 0, length, "UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.cached = entry.getBoolean("downloaded");
				// write drops the "path" key when the path is null, so a missing key is read back
				// as null.
				item.filePath = entry.optString("path", null);
				// An unknown status name makes valueOf throw IllegalArgumentException, which is
				// not turned into IOException.
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
				map.items.put(key, item);
			}
			return map;
		} catch (JSONException e) {
			// The file name is put in front of the parser's message, so the IOException tells
			// which file was bad.
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}

	void write(File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// Status is stored by its enum name, for example "DOWNLOADED", and read turns it
				// back with valueOf.
				json.put(entry.getKey(), new JSONObject().put("downloaded", item.cached).put("path", item.filePath)
						.put("status", item.status.name()).put("progress", item.progress));
			}
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage(), e);
		}
	}
}
