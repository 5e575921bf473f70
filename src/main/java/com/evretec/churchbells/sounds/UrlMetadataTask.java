/*
 * Opens the URL with a MediaMetadataRetriever on the background thread, reads the tags through
 * readTags, and always releases the retriever. Any RuntimeException counts as a failure.
 */
package com.evretec.churchbells.sounds;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound file on the web; executed with its URL.
 */
public class UrlMetadataTask extends TrackInfoTask<String> {

	public UrlMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The variant with headers is the one that takes an http URL
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read the URL
			e.printStackTrace();
			// errorHtml stays null here, so the listener hears onError(null).
			return null;
		} finally {
			release(retriever);
		}
	}
}
