/*
 * A plain holder that the tasks fill field by field. Only the song title is fixed when the object
 * is made, and a null title is stored as the empty string, so getSongTitle never returns null.
 */
package com.evretec.churchbells.sounds;

/**
 * The details of a sound: the song title and, for a live stream, the stream server's status.
 */
public class TrackMetadata {

	// showTrackInfo tells "no metadata" by identity with this object, so it is never copied.
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	/** Non-zero while the stream is up. */
	public int serverStatus;
	public int currentListeners;
	public int listenerSlots;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;
	private final String songTitle;

	TrackMetadata(String songTitle) {
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	/**
	 * Callers compare against this object by identity. Its fields are public and shared by every
	 * caller, so it must not be filled in.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
