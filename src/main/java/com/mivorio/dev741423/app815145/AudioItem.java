/*
 * Carries a track's text and address between components as a Parcelable. Its type decides where
 * the track is read from, whether it may be downloaded and whether it has an address to share. Two
 * items are the same track when both type and address match, whatever their titles.
 */
package com.mivorio.dev741423.app815145;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, an audio file on the web or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		/** A file under the playlist's asset folder. */
		ASSET,
		/** An audio file on the web, which can be downloaded for offline play. */
		URL,
		/** A live stream. */
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * One shared instance with empty strings and type URL, so it is cacheable and matches only
	 * another URL item with an empty address.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

	public String title;
	public String description;
	/** The asset's file name, or the file's or stream's address. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * An item that matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isCacheable() {
		// Only web files can be downloaded; assets and live streams never are.
		return type == Type.URL;
	}

	/**
	 * Web files and streams have an address that others can open; assets do not.
	 */
	public boolean hasShareableUri() {
		return type != Type.ASSET;
	}

	public boolean isSameTrack(AudioItem other) {
		// Titles and tags are ignored, so a renamed item at the same address still counts as the
		// same track.
		return other != null && type == other.type && uri.equals(other.uri);
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track. A null next to an item does not: with a null,
		// isSameTrack answers false, and with b null the other way round the test stops at a !=
		// null.
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match createFromParcel: title, description, uri, type name, then
		// artist, album, year.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three strings are read in the
			// constructor's order of title, description and uri.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
