/*
 * Loads a saved cache file on IntentService's worker thread, one request at a time, so the map is
 * already in AudioCacheService's registry before receivers of the local broadcast react. readCache
 * is also called directly by AudioCacheUpdater when no map is registered for a file.
 */
package com.evretec.churchbells.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file named by the FILENAME extra into a new map and registers it under
 * that name (AudioCacheService.putCacheMap), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED
 * when no name is given, or ERROR when the file cannot be read. Each broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
		boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.MERGE_AND_DELETE", false);
		String result;
		// An empty name counts as missing and touches no file.
		if (filename==null || filename.length()==0) {
			result = "CANCELLED";
		}
		else {
			try {
				AudioCacheMap cacheMap = readCache(this, filename);
				AudioCacheService.putCacheMap(filename, cacheMap);
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The action ends with the result word, e.g. ...AudioCacheLoader.broadcast.LOADED, so a
		// receiver can filter on one outcome.
		Intent broadcast = new Intent("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * A new map, without callback, holding the file's items. A missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap readCache(Context context, String filename) throws IOException {
		// With no callback, the files of items dropped while reading (more items than the default
		// size) are deleted without any report.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		InputStream in = context.openFileInput(filename);
		try {
			cacheMap.read(in);
		} finally {
			in.close();
		}
		return cacheMap;
	}
}
