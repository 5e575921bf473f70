/*
 * Holds a sound's URI, display texts and type, and can travel in Intents and Bundles as a
 * Parcelable. The cache and player match sounds with keyOf and isSameTrack, not equals, which
 * compares every field.
 */
package com.evretec.churchbells.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: a file bundled in the assets, a URL to a file, or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of sound that R.array.*_track_types names, by their lower-case names.
	 */
	public enum Type {
		ASSET, URL, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * Reads a track type such as "asset", "url" or "live_stream"; an empty value is an asset.
		 */
		public static Type parse(String value) {
			if (value == null || value.trim().length() == 0)
				return ASSET;
			// Locale.ROOT keeps the result independent of the device language, e.g. a Turkish
			// locale would upper-case the i of "live" to a dotted capital; an unknown name throws
			// IllegalArgumentException.
			return valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	/**
	 * Every empty() call returns this same instance.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isUrl() {
		// A live stream counts as a URL for playback, but isDownloadable excludes it.
		return type == Type.URL || type == Type.LIVE_STREAM;
	}

	/**
	 * Only a URL to a whole file can be cached; a live stream never ends.
	 */
	public boolean isDownloadable() {
		return type == Type.URL;
	}

	/**
	 * The key under which the cache and the saved positions know a sound: its URI, trimmed.
	 */
	public static String keyOf(String uri) {
		return uri == null ? "" : uri.trim();
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return EqualsHelper.equal(uri, other.uri)
				&& EqualsHelper.equal(title, other.title)
				&& EqualsHelper.equal(description, other.description)
				&& EqualsHelper.equal(album, other.album)
				&& EqualsHelper.equal(artist, other.artist)
				&& EqualsHelper.equal(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields that equals compares, so equal items always have equal hash
		// codes.
		return java.util.Objects.hash(uri, title, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The read order in CREATOR must follow this write order exactly.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three strings are read as uri, title, description because Java evaluates
			// arguments left to right; the ASSET given here is replaced below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.ASSET);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
