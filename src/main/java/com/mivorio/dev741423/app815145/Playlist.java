/*
 * Holds a list of audio items with a current index, played in list order or in a shuffled order.
 * next and previous move through them under the repeat and shuffle modes. PlaylistExpander
 * assembles a playlist from resource arrays and fetches podcast feeds, turning each episode that
 * has an audio enclosure into an item. Its build returns null when a feed failed. PlaylistLoader
 * saves a playlist as JSON in the app's private files and reads it back; open must run before
 * read. Both helpers expose volatile flags so another thread can watch their progress and cancel
 * them.
 */
package com.mivorio.dev741423.app815145;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, the current track and the order they play in.
 *
 * Playlists are built from four parallel resource arrays: files, titles, descriptions and track
 * types. A type is "asset" (a file in the playlist's asset folder), "url" (an audio file on the
 * web), "stream" (a live stream) or "feed" (a podcast feed whose episodes become the tracks).
 */
public class Playlist {

	/**
	 * OFF stops after the last track when playback reaches the end, ALL_TRACKS wraps to the start,
	 * and ONE_TRACK stays on the current track when it ends.
	 */
	public enum RepeatMode {OFF, ALL_TRACKS, ONE_TRACK}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum LoadMode {AUTOMATIC}

	/** MANUAL is a press of next; AUTOMATIC is the end of a track. */
	public enum AdvanceMode {MANUAL, AUTOMATIC}

	/**
	 * These are the values of the types resource array; createItem turns any unknown value into a
	 * URL track.
	 */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_URL = "url";
	static final String TYPE_STREAM = "stream";
	static final String TYPE_FEED = "feed";

	/** Names the playlist: playlists with the same id are the same list. */
	public String id;
	public String title;
	/** The asset folder of the playlist's asset tracks. */
	public String folder;
	public String author;
	public String description;
	public String genre;
	public String artworkUrl;
	public String imageUrl;
	public String copyright;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The player's state for the current track. */
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * The caller's list is kept as given. currentIndex and shuffledOrder hold indexes into it.
	 */
	private final List<AudioItem> items;
	/** The shuffled order: item indexes in the order they play. */
	private final List<Integer> shuffledOrder = new ArrayList<>();
	/**
	 * -1 means no current track, including after automatic playback has run past the end.
	 */
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		// The order starts as 0..n-1 and stays that way until shuffle draws a new one.
		for (int i = 0; i < items.size(); i++)
			shuffledOrder.add(i);
	}

	/**
	 * True when a track type names a feed, which the playlist manager has to expand.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// The loop stops at the shorter array, and a feed entry with an empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (TYPE_FEED.equals(types[i]) && files[i].length() > 0)
				return true;
		return false;
	}

	/**
	 * Playlists compare their tracks directly, so nothing needs preparing before a comparison.
	 */
	public static void prepareSync() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The address of the track at the index, which also keys it in the download cache.
	 */
	public String getTrack(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// Any index out of range, including every index of an empty list, clears the current track
		// instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The >= 0 check stops -1 from matching when no track is current.
		return index >= 0 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Two playlists without ids are never the same, even when they are one object.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks in the same order.
	 */
	public boolean equalsPlaylist(Object other) {
		// Tracks are compared in list order, not play order, so two playlists with different
		// shuffles still count as equal.
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameTrack(((Playlist) other).items.get(i)))
				return false;
		return true;
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/**
	 * Draws a new shuffled order that starts with the current track.
	 */
	public void shuffle() {
		Collections.shuffle(shuffledOrder);
		if (currentIndex >= 0) {
			// Integer.valueOf makes this remove the value, not the element at that position. For
			// example, order [2,0,3,1] with track 3 current becomes [2,0,1], then [3,2,0,1].
			shuffledOrder.remove(Integer.valueOf(currentIndex));
			shuffledOrder.add(0, currentIndex);
		}
	}

	private int orderPosition(int index) {
		// Converts a list index to its place in the play order; in sequential mode the two are
		// equal.
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder.indexOf(index) : index;
	}

	private int indexAtPosition(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder.get(position) : position;
	}

	/**
	 * Moves to the track before the current one, from the first to the last.
	 */
	public void previous() {
		if (items.isEmpty())
			return;
		// Steps back in play order and wraps from the first track to the last, whatever the repeat
		// mode. For example, sequential with size 4 at index 0 gives position -1, which becomes
		// index 3. With no current track it goes to the first track.
		int position = currentIndex < 0 ? 0 : orderPosition(currentIndex) - 1;
		currentIndex = indexAtPosition(position < 0 ? items.size() - 1 : position);
	}

	/**
	 * Moves to the next track. At the end of a track, repeating one track stays on it, and after
	 * the last track the list starts again only when repeating all tracks; otherwise no track is
	 * current. Pressing next after the last track always goes to the first.
	 */
	public void next(AdvanceMode mode) {
		if (items.isEmpty())
			return;
		// Only the end of a track repeats one track; a manual next still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
			return;
		int position = currentIndex < 0 ? 0 : orderPosition(currentIndex) + 1;
		// Past the end, e.g. sequential with size 4 at index 3 gives position 4. An automatic
		// advance without ALL_TRACKS then clears the current track; otherwise the position wraps
		// to 0.
		if (position >= items.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				currentIndex = -1;
				return;
			}
			position = 0;
		}
		// In shuffle mode the position is looked up in the order. For example, with order
		// [3,2,0,1], index 0 is at position 2, so next plays index 1.
		currentIndex = indexAtPosition(position);
	}

	/**
	 * The path in the assets of a bundled track of the folder.
	 */
	static String assetPath(String folder, String name) {
		// For example, "sounds" and "a.mp3" give "sounds/a.mp3"; a null or empty folder gives the
		// bare name.
		return folder != null && folder.length() > 0 ? folder + "/" + name : name;
	}

	private static AudioItem createItem(String file, String title, String description, String type) {
		// Feed entries are filtered out before this call; anything that is not asset or stream
		// becomes a URL item.
		AudioItem.Type itemType = TYPE_ASSET.equals(type) ? AudioItem.Type.ASSET
				: TYPE_STREAM.equals(type) ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.URL;
		return new AudioItem(title, description, file, itemType);
	}

	private JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		// org.json drops keys whose value is null, and fromJson's optString(name, null) brings
		// them back as null.
		for (AudioItem item : items)
			tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
					.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
		// Only the modes and the current index are stored; the shuffled order is not.
		return new JSONObject().put("id", id).put("title", title).put("folder", folder).put("author", author)
				.put("description", description).put("genre", genre).put("artworkUrl", artworkUrl).put("imageUrl", imageUrl)
				.put("copyright", copyright).put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
				.put("currentIndex", currentIndex).put("tracks", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// A missing uri or type throws JSONException. A type that is not an AudioItem.Type
			// name throws IllegalArgumentException from valueOf.
			AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.getString("uri"),
					AudioItem.Type.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		// A rebuilt playlist starts in list order even when shuffleMode says SHUFFLE, until
		// shuffle is called.
		Playlist playlist = new Playlist(items);
		playlist.id = json.optString("id", null);
		playlist.title = json.optString("title", null);
		playlist.folder = json.optString("folder", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.genre = json.optString("genre", null);
		playlist.artworkUrl = json.optString("artworkUrl", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.copyright = json.optString("copyright", null);
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		// Goes through setCurrentIndex, so a saved index beyond the rebuilt list becomes -1.
		playlist.setCurrentIndex(json.getInt("currentIndex"));
		return playlist;
	}

	/**
	 * Builds a playlist from resource arrays. The playlist manager also expands feeds into
	 * their episodes, which needs the network and so runs on its worker thread.
	 */
	public static class PlaylistExpander {
		public String id;
		/** The asset folder of the playlist's asset tracks. */
		public String path;
		public String title;
		public String author;
		public String description;
		public String genre;
		public String artworkUrl;
		public String imageUrl;
		public String copyright;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * True until expand starts; fromResources leaves it unchanged.
		 */
		private volatile boolean pending = true;
		/**
		 * Volatile so another thread can poll these flags while expand runs on the worker thread.
		 */
		private volatile boolean expanding;
		/**
		 * Checked before each track, so a cancel stops expand between tracks; tracks already added
		 * remain.
		 */
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the resource arrays; feeds are left to {@link #expand}.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			// Walks files.length entries, so the other three arrays must be at least as long.
			for (int i = 0; i < files.length; i++)
				if (!TYPE_FEED.equals(types[i]))
					items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
			return this;
		}

		/**
		 * Adds the tracks, fetching each feed and adding an episode for each of its items that
		 * has an audio enclosure. A feed that cannot be read makes {@link #build} fail.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The flags change before the loop, so watchers never see pending and expanding both
			// true.
			pending = false;
			expanding = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					// A feed that fails throws out of the loop and skips the remaining entries.
					if (TYPE_FEED.equals(types[i]))
						items.addAll(readFeed(files[i]));
					else
						items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// From now on build returns null, even though earlier tracks stay in items.
				failed = true;
			} finally {
				expanding = false;
			}
			return this;
		}

		private static List<AudioItem> readFeed(String feedUrl) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try {
				// Any status outside 200–299 is an error; the code is read a second time only to
				// build the message.
				if (connection.getResponseCode() / 100 != 2)
					throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser work the encoding out from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				List<AudioItem> episodes = new ArrayList<>();
				String title = null, description = null, enclosure = null, element = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						// Holds the most recent open tag, so TEXT events know whether they belong
						// to a title or a description.
						element = parser.getName();
						if ("item".equals(element)) {
							inItem = true;
							// Reset at each item, so one episode's values never carry over into
							// the next.
							title = description = enclosure = null;
						} else if (inItem && "enclosure".equals(element)) {
							String type = parser.getAttributeValue(null, "type");
							// An enclosure without a type is accepted. "audio/mpeg" is kept and
							// "video/mp4" skipped, so the episode is dropped unless another
							// enclosure qualifies.
							if (type == null || type.startsWith("audio/"))
								enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT && inItem) {
						// Text outside an item, such as the channel's own title, is ignored.
						if ("title".equals(element))
							title = parser.getText().trim();
						else if ("description".equals(element))
							description = parser.getText().trim();
					} else if (event == XmlPullParser.END_TAG) {
						// Cleared at every closing tag, so whitespace between tags is not taken as
						// a title or description.
						element = null;
						if ("item".equals(parser.getName())) {
							inItem = false;
							// Items without an audio enclosure are dropped; an added episode's
							// title or description may still be null.
							if (enclosure != null)
								episodes.add(new AudioItem(title, description, enclosure, AudioItem.Type.URL));
						}
					}
				}
				return episodes;
			} catch (XmlPullParserException e) {
				// Wrapped as IOException so that expand's handler marks the build as failed.
				throw new IOException(feedUrl + ": " + e.getMessage(), e);
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The playlist, or null when a feed could not be read.
		 */
		public Playlist build() {
			if (failed)
				return null;
			// Copied so that later additions to the expander do not change the built playlist.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.folder = path;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.genre = genre;
			playlist.artworkUrl = artworkUrl;
			playlist.imageUrl = imageUrl;
			playlist.copyright = copyright;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// currentIndex is still -1 here, so the shuffled order puts no particular track first.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isExpanding() {
			return expanding;
		}

		/** Not yet expanding. */
		public boolean isPending() {
			return pending;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files folder.
	 */
	public static class PlaylistLoader {
		public enum LoaderAction {NONE, CANCEL}

		/** Set to CANCEL from another thread to stop the loader. */
		public volatile LoaderAction action = LoaderAction.NONE;
		/** When the opened file was last written, in milliseconds. */
		public long lastModified;

		private final Playlist playlist;
		private String content;
		private volatile boolean reading;
		private volatile boolean writing;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file.
		 *
		 * @throws FileNotFoundException when there is no such file
		 */
		public void open(Context context, String fileName) throws IOException {
			// getFileStreamPath resolves the name inside the app's private files folder.
			File file = context.getFileStreamPath(fileName);
			if (!file.isFile())
				throw new FileNotFoundException(file.getPath());
			// Recorded before reading, and kept even if the read is later cancelled.
			lastModified = file.lastModified();
			reading = true;
			try (InputStream in = new FileInputStream(file)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Cancellation is checked before each 8 KB read; a cancelled read leaves content
				// null.
				for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
					bytes.write(buffer, 0, n);
				// Decoded once at the end, so multi-byte characters split across buffers stay
				// whole.
				content = isCancelled() ? null : bytes.toString("UTF-8");
			} finally {
				reading = false;
			}
		}

		/**
		 * The playlist of the opened file.
		 */
		public Playlist read(Context context) throws IOException {
			try {
				// Needs a successful open first, since open is what fills content.
				return fromJson(new JSONObject(content));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			writing = true;
			// MODE_PRIVATE replaces any earlier file with this name. The loader must have been
			// constructed with a playlist.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				writing = false;
			}
		}

		public boolean isCancelled() {
			return action == LoaderAction.CANCEL;
		}

		/** True when the opened file held nothing. */
		public boolean hasFailed() {
			// A cancelled load is not a failure. An empty file, or a loader that was never opened,
			// counts as failed.
			return !isCancelled() && (content == null || content.isEmpty());
		}

		public boolean isReading() {
			return reading;
		}

		public boolean isWriting() {
			return writing;
		}
	}
}
