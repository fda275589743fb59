/*
 * Holds the seven comma-separated fields of a SHOUTcast status page. parse strips the markup and
 * fills a new instance, and empty() supplies a shared instance that callers recognise by identity.
 */
package com.mivorio.dev741423.app815145;

/**
 * The status of a live stream, as its SHOUTcast server reports it on its status page, 7.html:
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public class ShoutcastInfo {

	/**
	 * Has all counts 0 and an empty song title.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** Non-zero when the stream is on the air. */
	public int status;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbit/s. */
	public int bitrate;
	/**
	 * Starts empty, and parse fills it from a trimmed field, so getSongTitle never returns null.
	 */
	private String songTitle = "";

	/**
	 * Stands for a stream with no status to show; compared by identity.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page.
	 *
	 * @throws NumberFormatException when the page has not got the seven values
	 */
	static ShoutcastInfo parse(String page) {
		// Tags are stripped, and the split stops at seven parts so commas in the song stay in the
		// last field. For example, "3,1,10,100,2,128,Artist, Song" gives the title "Artist, Song".
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A short page throws the same exception type as a non-numeric field, so callers catch one
		// type for both.
		if (values.length < 7)
			throw new NumberFormatException("Not a status page: " + page);
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(values[0].trim());
		// The second field is the stream status, not a listener count.
		info.status = Integer.parseInt(values[1].trim());
		info.peakListeners = Integer.parseInt(values[2].trim());
		info.maxListeners = Integer.parseInt(values[3].trim());
		info.uniqueListeners = Integer.parseInt(values[4].trim());
		info.bitrate = Integer.parseInt(values[5].trim());
		info.songTitle = values[6].trim();
		return info;
	}
}
