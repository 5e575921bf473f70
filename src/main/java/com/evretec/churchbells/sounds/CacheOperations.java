/*
 * Declares only the status callback: a listener receives an item's key and its new status,
 * possibly off the main thread.
 */
package com.evretec.churchbells.sounds;

/**
 * What the audio cache offers its clients: AudioCacheService implements it, and a client hears of
 * each item's status through its StatusListener.
 */
public interface CacheOperations {

	interface StatusListener {
		/**
		 * Called on the thread that changed the status, which may be a background thread.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
