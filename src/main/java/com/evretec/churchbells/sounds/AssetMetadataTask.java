/*
 * Reads a bundled sound's tags in the background with MediaMetadataRetriever, using the readTags
 * and release helpers of TrackInfoTask.
 */
package com.evretec.churchbells.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound bundled in the assets; executed with the asset's open descriptor,
 * which it closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetMetadataTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor can point into the
			// packed app file rather than at a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read the file
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike, so the retriever is released and the descriptor
			// closed on every path.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
