/*
 * A subclass implements doInBackground and either returns metadata or sets errorHtml and returns
 * null; onPostExecute then sends the result to one of the listener's two callbacks. readTags and
 * release are shared helpers for the subclasses that read a MediaMetadataRetriever, which they
 * release in a finally block once its tags are read.
 */
package com.evretec.churchbells.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the tasks that look up a sound's details in the background. Unless the task
 * was cancelled, the listener hears on the main thread: the metadata, or, when doInBackground
 * returned null, the error with errorHtml.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

	private final TrackInfoListener listener;
	/** The text of the page that could not be read; set by doInBackground before it returns null. */
	protected String errorHtml;

	protected TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// null is the only failure signal, so a subclass must not return null on success.
		// errorHtml can still be null here when no page was read.
		if (metadata != null)
			listener.onTrackInfo(metadata);
		else
			listener.onError(errorHtml);
	}

	/**
	 * Reads the sound's own tags from a retriever whose data source is set: the title as the song
	 * title and the bitrate in kbps. A sound without a title gives TrackMetadata.empty(), because
	 * any other object makes the dialog show the stream status lines.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title == null || title.trim().length() == 0)
			return TrackMetadata.empty();
		TrackMetadata metadata = new TrackMetadata(title.trim());
		// A bitrate of 128000 bits per second becomes 128, and a missing bitrate leaves 0. A value
		// that is not a number throws NumberFormatException, which UrlMetadataTask catches and
		// treats as a failure.
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		// The retriever gives bits per second
		if (bitrate != null)
			metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		return metadata;
	}

	/**
	 * Lets callers release the retriever in a finally block without a checked IOException to
	 * handle; a failure is only printed.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
