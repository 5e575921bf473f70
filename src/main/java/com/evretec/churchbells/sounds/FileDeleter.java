/*
 * A one-shot AsyncTask: it is executed with a path, the background step deletes that file, and the
 * result reaches the callback on the main thread.
 */
package com.evretec.churchbells.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute on a background thread, then tells the callback
 * on the main thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a missing file or a failed delete gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// A null callback is allowed, and the result is then dropped.
		if (callback!=null) {
			callback.onComplete(deleted);
		}
	}
}
