/*
 * TrackInfoTask.onPostExecute calls exactly one of these on the main thread for each task that was
 * not cancelled.
 */
package com.evretec.churchbells.sounds;

/**
 * Receives the result of a TrackInfoTask: the metadata, or the text of the page that could not be
 * read.
 */
public interface TrackInfoListener {

	void onTrackInfo(TrackMetadata metadata);

	/**
	 * @param html the text of the page that could not be read, or null when nothing was read
	 */
	void onError(String html);
}
