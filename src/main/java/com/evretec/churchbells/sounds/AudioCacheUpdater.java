/*
 * Handles one update per request on IntentService's worker thread, and the result reaches the
 * screens as a local broadcast. When the file is open in AudioCacheService's registry, that map is
 * used, so the in-memory map changes too. Otherwise it is read with AudioCacheLoader.readCache or
 * created empty. In every case it is written back with AudioCacheSaver.writeCache.
 */
package com.evretec.churchbells.sounds;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evretec.churchbells.sounds.CacheItem.Status;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the one AudioCacheService has open: action
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered one, else the file's, else a new one) and saves it to that file. It broadcasts
 * SAVED, CANCELLED when a name, key or path is missing, or ERROR, each with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT. It is started with startForegroundService, so it goes to the foreground for
 * each request.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.getSavingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		// Other actions are ignored and broadcast nothing.
		if (!"com.evretec.churchbells.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.evretec.churchbells.sounds.extra.KEY");
		String path = intent.getStringExtra("com.evretec.churchbells.sounds.extra.PATH");
		String result;
		if (filename==null || filename.length()==0 || key==null || key.length()==0 || path==null || path.length()==0) {
			result = "CANCELLED";
		}
		else {
			try {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				// A registered map is changed in place, so its callback and statusListener hear of
				// the update.
				if (cacheMap==null) {
					try {
						cacheMap = AudioCacheLoader.readCache(this, filename);
					} catch (FileNotFoundException e) {
						// Only a missing file starts a new map; a file that cannot be read still
						// ends in ERROR.
						cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// The status is set last, so a listener told of DOWNLOADED already finds the path
				// and the flag in place.
				cacheMap.setPath(key, path);
				cacheMap.setDownloaded(key, true);
				cacheMap.setStatus(key, Status.DOWNLOADED);
				AudioCacheSaver.writeCache(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME", filename);
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.KEY", key);
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.PATH", path);
		// AUTOPLAY (false when absent) and AUTOPLAY_INTENT are only passed through from the
		// request and are not read here.
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY",
			intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", false));
		PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT");
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
