/*
 * Saves one registered cache map per request on IntentService's worker thread. writeCache is
 * shared with AudioCacheUpdater, and getSavingNotification gives both services the notification
 * they post while in the foreground.
 */
package com.evretec.churchbells.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under the FILENAME extra (AudioCacheService.putCacheMap) to the
 * app-private file of that name, then broadcasts SAVED, CANCELLED when no map is registered under
 * the name, or ERROR when the file cannot be written. It is started with startForegroundService,
 * so it goes to the foreground for each request.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started with startForegroundService must call startForeground soon after
		// starting, so it is done for every start request, before the intent is queued; the
		// notification id is the same one AudioCacheUpdater uses, and IntentService stops the
		// service once its queue is empty.
		startForeground(R.id.audio_cache_save_notification, getSavingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result;
		// A name with no registered map leaves any existing file untouched.
		if (cacheMap==null) {
			result = "CANCELLED";
		}
		else {
			try {
				writeCache(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast."+result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void writeCache(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
		// MODE_PRIVATE replaces the file's earlier content and keeps the file readable by this app
		// only.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			cacheMap.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * On the channel that AudioCacheService creates.
	 */
	static Notification getSavingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}
}
