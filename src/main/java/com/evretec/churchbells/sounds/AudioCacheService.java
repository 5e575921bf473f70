/*
 * Keeps a map of downloaded audio files, keyed by source URL, and runs the work around it through
 * other services and local broadcasts. Downloads go to FileDownloader, map files are read by
 * AudioCacheLoader and written by AudioCacheSaver, and downloads that belong to another map file
 * are recorded by AudioCacheUpdater; each reports back to one of four inner receivers registered
 * in onCreate and unregistered in onDestroy. The receivers update the current map and the
 * bookkeeping fields, then re-announce outcomes as AudioCache.broadcast actions. A static registry
 * links file names to maps, so the saver is handed only a name and a loaded map is picked up by
 * name. Pending URLs and a download count keep the service in the foreground until the last
 * download ends, when changed state is saved.
 */
package com.evretec.churchbells.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evretec.churchbells.sounds.AudioCacheMap.Callback;
import com.evretec.churchbells.sounds.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheOperations wrappers below forward to cacheMap, and each one does nothing or returns an
 * empty value while cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements
	CacheOperations {

	/**
	 * Process-wide registry from map file name to map, so other services can reach a map by its
	 * name alone; putCacheMap creates it lazily, and both putCacheMap and getCacheMap ignore a
	 * null or empty name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Passed as the first constructor argument to every fresh AudioCacheMap this class creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * A null map removes the entry instead of storing it, so callers unregister by passing null;
	 * ConcurrentHashMap accepts neither null keys nor null values, which the guards keep out.
	 */
	public static void putCacheMap(String current, AudioCacheMap cacheMap) {
		if (current==null || current.length()==0) return;
		if (cacheMaps==null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps==null) return;
		if (cacheMap!=null) {
			cacheMaps.put(current, cacheMap);
		}
		else {
			cacheMaps.remove(current);
		}
	}

	/**
	 * Set in onCreate; every receiver registration and outgoing broadcast in this class goes
	 * through it, so they stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Name of the map file in use, with an empty string meaning none; the loader and downloader
	 * handlers compare incoming names against it.
	 */
	String currentFilename = "";
	/**
	 * Name of a load to start once the save in progress ends; the saver receiver starts it, and
	 * loadCache clears it when it starts that same file.
	 */
	private String queuedLoadFilename = "";
	/**
	 * Name of the load in progress: loadCache drops repeats of it and the loader receiver only
	 * acts on results for it. It is null until onCreate sets it to "".
	 */
	private String loadingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the save in progress; startSaver skips a second save of it, and the saver receiver
	 * handles only results carrying this name.
	 */
	private String savingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs whose downloads this service started or saw begin; set back to null whenever emptied,
	 * and the end-of-download handlers test it before lowering activeDownloads.
	 */
	private Set<String> pendingUrls;
	/**
	 * Downloads counted up by showForegroundNotification and not yet ended; when it falls to zero
	 * the changed map is saved and the foreground notification removed.
	 */
	private int activeDownloads;
	/**
	 * Time in milliseconds of the last map change, stamped by itemListener and after loads;
	 * compared with lastSaveTime, which is stamped when a matching SAVED result arrives.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Each bind gets a new ServiceBinder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8.0 (API 26) and up require a channel before a notification can be posted; the
		// "audio_cache" id must match the one getDownloadNotification uses.
		if (Build.VERSION.SDK_INT >= 26) {
			// need to create channel now
			NotificationChannel notificationChannel =
				new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, with no badge, light or vibration, so
			// frequent progress updates stay quiet.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The cacheMap initializer runs before itemListener is assigned, so the listener can only
		// be attached here; a null or EMPTY map is first replaced by a fresh one.
		if (cacheMap==null || cacheMap== AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		cacheMap.statusListener = itemListener;
		// register receivers
		if (downloaderReceiver==null) {
			// The downloader reports start, progress and each ending (done, cancelled, error)
			// under these actions, all handled by FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.evretec.churchbells.sounds.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.evretec.churchbells.sounds.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.evretec.churchbells.sounds.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.evretec.churchbells.sounds.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver!=null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Each receiver is registered once, guarded by its null check, and onDestroy unregisters
		// and nulls it; clearing savingFilename here means no save counts as in progress at start.
		if (saverReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver!=null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		// Setting loadingFilename to "" marks no load in progress, so the first loadCache for any
		// non-empty name proceeds.
		if (loaderReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver!=null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		// The updater reports on downloads recorded into a map file other than the current one.
		if (updaterReceiver==null) {
			IntentFilter filter = new IntentFilter("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver!=null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	@Override
	public void onDestroy() {
		// Receivers are removed first so no late result reaches the fields cleared below.
		if (downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver!=null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver!=null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver!=null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cacheMap is still set, since startSaver returns on a null map; the saver
		// receiver is already unregistered, so this instance does not handle the result of this
		// save.
		saveIfChanged();
		// The map may stay in the static registry, so its listener and callback are detached to
		// stop it calling back into a destroyed service.
		if (cacheMap!=null) {
			cacheMap.statusListener = null;
			cacheMap.callback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each branch matches a full action string and an unknown action does nothing;
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it.
		String action = intent.getAction();
		if (action.equals("com.evretec.churchbells.sounds.AudioCache.action.START")) {
			// nothing to do
		}
		else if (action.equals("com.evretec.churchbells.sounds.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
			// An absent or empty FILENAME falls back to the current map file; if neither is set,
			// saveCache and loadCache receive an empty name and return without doing anything.
			if ((filename==null || filename.length()==0) && (currentFilename!=null && currentFilename.length()>0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save runs only if a change was stamped after the last
			// SAVED result; without it the save is always requested, still subject to startSaver's
			// guards.
			boolean onlyIfChanged = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isChangedSinceSave()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.evretec.churchbells.sounds.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
			if ((filename==null || filename.length()==0) && (currentFilename!=null && currentFilename.length()>0)) {
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (action.equals("com.evretec.churchbells.sounds.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else if (action.equals("com.evretec.churchbells.sounds.AudioCache.action.DOWNLOAD")) {
			// DOWNLOAD and DELETE both take the cache key from the FROM_URI extra.
			String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT");
			download(fromUrl, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.evretec.churchbells.sounds.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
			deleteItem(key);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind instead of onBind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Extra listener told of every status change after the broadcast goes out; may be null.
	 */
	private CacheOperations.StatusListener listener;
	/**
	 * Handed to each AudioCacheMap this service creates or adopts; turns the map's own file
	 * deletions into a DELETED broadcast on success, or an ERROR broadcast with a message naming
	 * the path on failure.
	 */
	private Callback deleteCallback = new Callback() {
		@Override
		public final void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built at construction with the delete callback only; onCreate, switchCache and the loader
	 * receiver attach itemListener. It becomes null after onDestroy and EMPTY after unloadCache of
	 * the current file.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	private CacheOperations.StatusListener itemListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, Status status) {
			// This stamp is what lets isChangedSinceSave, and so saveIfChanged and ONLY_IF_CHANGED
			// saves, notice any status change.
			lastChangeTime = System.currentTimeMillis();
			String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.STATUS_CHANGE";
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name, which a receiver can turn back with
			// Status.valueOf.
			intent.putExtra("com.evretec.churchbells.sounds.extra.STATUS", status.name());
			intent.putExtra("com.evretec.churchbells.sounds.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener!=null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * The save runs in AudioCacheSaver; its outcome comes back to AudioCacheSaverReceiver.
	 */
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	public final void setProgress(String key, int percent) {
		if (cacheMap!=null) {
			cacheMap.setProgress(key, percent);
		}
	}

	public final void setProgressWithStatus(String key, int percent, Status status) {
		if (cacheMap!=null) {
			cacheMap.setProgressAndStatus(key, percent, status);
		}
	}

	public final void setStatus(String key, Status status) {
		if (cacheMap!=null) {
			cacheMap.setStatus(key, status);
		}
	}

	final void broadcastDownloaded(String fromUrl, String toPath) {
		String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.DOWNLOADED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", fromUrl);
		intent.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes the named file's map current. With nothing registered under that name it starts from
	 * an empty map, registers it and requests a load; otherwise it takes over the registered map's
	 * callback and listener and, when merge is set, calls its merge with the map used so far.
	 */
	final void switchCache(String filename, boolean merge) {
		AudioCacheMap existingCache = AudioCacheService.getCacheMap(filename);
		if (existingCache==null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cacheMap.statusListener = itemListener;
			putCacheMap(filename, cacheMap);
			// If loadingFilename still equals filename, as while the LOADED handler for that file
			// is running, this call returns without starting another load.
			loadCache(filename);
		}
		else {
			existingCache.callback = deleteCallback;
			existingCache.statusListener = itemListener;
			// Skipping the case where both are the same object avoids merging a map into itself.
			if (merge && cacheMap!=null && existingCache!=cacheMap) {
				existingCache.merge(cacheMap);
			}
			cacheMap = existingCache;
		}
		// Assigned last, so receiver checks against currentFilename only match the new file once
		// its map is in place.
		currentFilename = filename;
	}

	/**
	 * Queues with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(String fromUrl) {
		return download(fromUrl, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, already cached on disk, or a download was
	 * started; false for a null map, a null or empty URL, or no network.
	 */
	public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URL still in pendingUrls is never started twice, even with overwrite set.
		if (isPending(fromUrl)) {
			return true;
		}
		if (cacheMap!=null && fromUrl!=null && fromUrl.length()>0) {
			// An item flagged downloaded whose file has gone missing falls through and is fetched
			// again.
			if (!overwrite && cacheMap.isDownloaded(fromUrl)) {
				String toPath = cacheMap.getPath(fromUrl);
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUrl, Status.READY);
					broadcastAlreadyInCache(fromUrl, toPath);
					return true;
				}
			}
			if (NetworkChecker.isAvailable()) {
				// The cache directory is created before the downloader writes into it; mkdirs
				// returns false when the directory already exists, so its result is not checked.
				cacheMap.setStatus(fromUrl, Status.QUEUED);
				//noinspection ResultOfMethodCallIgnored
				new File(cacheMap.getDirectory()).mkdirs();

				// get the actual path we're going to use for the new file
				String toPath = cacheMap.generatePath(fromUrl);
				// save it for later lookup
				cacheMap.setPath(fromUrl, toPath);

				// start the download
				Intent intent = new Intent(this, FileDownloader.class);
				// The receiver later reads FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT and
				// AUDIO_CACHE_FILENAME from the downloader's broadcasts; AUDIO_CACHE_FILENAME is
				// how it tells whether a result belongs to the current map file.
				intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", fromUrl);
				intent.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", cacheMap.getPath(fromUrl));
				intent.putExtra("com.evretec.churchbells.sounds.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.evretec.churchbells.sounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent!=null) {
					intent.putExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.evretec.churchbells.sounds.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.evretec.churchbells.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Counted only where a download starts: the early returns above never count back
				// down, and would leave the notification up.
				showForegroundNotification(getDownloadNotification().setContentText("").build());
				// Receivers run on the main thread, as this call does, so no downloader result is
				// handled before the URL is in pendingUrls.
				startService(intent);
				addPendingUrl(fromUrl);
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		return (cacheMap!=null) ? cacheMap.getDirectory() : "";
	}

	/**
	 * Returns true once the item is flagged downloaded and the network check passes, even when its
	 * path is empty and nothing is removed. A missing file just clears the flag and sets READY
	 * with no DELETED broadcast; an existing file is removed by FileDeleter, which reports through
	 * the callback.
	 */
	public final boolean deleteItem(final String key) {
		if (cacheMap!=null && key!=null && key.length()>0) {
			if (NetworkChecker.isAvailable()) {
				if (cacheMap.isDownloaded(key)) {
					final String path = cacheMap.getPath(key);
					if (path!=null && path.length()>0) {
						if (new File(path).exists()) {
							//noinspection ResultOfMethodCallIgnored
							new FileDeleter(new FileDeleter.FileDeleteCallback() {
								@Override
								public final void onComplete(boolean deleted) {
									// key and path are captured final, so the result is reported
									// for the item this delete was started for.
									if (deleted) {
										cacheMap.setDownloaded(key, false);
										cacheMap.setStatus(key, Status.READY);
										broadcastDeleted(key, path);
									}
									else {
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else {
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Without a map this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap!=null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		return (cacheMap!=null) && cacheMap.contains(key);
	}

	public final boolean isDownloaded(String key) {
		return (cacheMap!=null) && cacheMap.isDownloaded(key);
	}

	public final String getItemPath(String key) {
		if (cacheMap!=null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getItemKey(String path) {
		if (cacheMap!=null) {
			return cacheMap.getKey(path);
		}
		return "";
	}

	public final void setItemFlag(String key, boolean value) {
		if (cacheMap!=null) {
			cacheMap.setDownloaded(key, value);
		}
	}

	/**
	 * The service stops using the named map: its listener and callback are detached as in
	 * onDestroy, and the registry keeps it for the saver. If it is the file in use, the service
	 * holds AudioCacheMap.EMPTY and no file name until the next switchCache.
	 */
	final void unloadCache(String filename) {
		if (filename==null || filename.length()==0) return;
		// The registered map and the current one can be different objects, so both are detached.
		AudioCacheMap registered = getCacheMap(filename);
		if (registered!=null) {
			registered.statusListener = null;
			registered.callback = null;
		}
		if (filename.equals(currentFilename)) {
			if (cacheMap!=null) {
				cacheMap.statusListener = null;
				cacheMap.callback = null;
			}
			cacheMap = AudioCacheMap.EMPTY;
			currentFilename = "";
		}
	}

	/**
	 * Keeps the item's playback position, in milliseconds, in the map.
	 */
	public final void savePosition(String key, int position) {
		if (cacheMap!=null) {
			cacheMap.setPosition(key, position);
		}
	}

	/**
	 * The path of the named file in the cache directory.
	 */
	public final String getCachedFilePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getPath();
	}

	/**
	 * Sends an empty FILE extra and no message; broadcastErrorMessage sets both, and
	 * broadcastError(String) sets only the message.
	 */
	final void broadcastError() {
		String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.DELETED";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", key);
		intent.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private static String getFileName(String key) {
		if (key==null) return "";
		// find the last component in the key path, if any
		int lastSeparatorPos = key.lastIndexOf('/');
		if (lastSeparatorPos<0) {
			lastSeparatorPos = key.lastIndexOf('\\');
		}
		// "a/b/c.mp3" gives position 3 and "c.mp3"; "C:\x\y.ogg" has no '/', so its last backslash
		// gives "y.ogg". A backslash is sought only when no '/' exists, so "a/b\c" gives "b\c",
		// and a key with neither comes back unchanged.
		if (lastSeparatorPos>=0) {
			// extract the last component in the key path
			key = key.substring(lastSeparatorPos+1);
		}
		return key;
	}

	/**
	 * Created on first use; the receivers set it back to null when they remove its last URL.
	 */
	private void addPendingUrl(String fromUrl) {
		if (pendingUrls==null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(fromUrl);
	}

	/**
	 * Both times start at 0, so with no change stamped this is false; a change counts only when
	 * stamped later than the last SAVED result.
	 */
	private boolean isChangedSinceSave() {
		return (lastChangeTime>lastSaveTime);
	}

	/**
	 * Saves under currentFilename; with no current file, startSaver returns without saving.
	 */
	private void saveIfChanged() {
		if (!isChangedSinceSave()) return;
		startSaver(currentFilename, cacheMap);
	}

	private void broadcastAlreadyInCache(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.churchbells.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", fromUrl);
		intent.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns without saving for a null or empty name, a null map, or a name already being saved.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename==null || filename.length()==0) return;
		if (cacheMap==null) return;
		if (filename.equals(savingFilename)) {
			return;
		}
		Context context = this;
		Intent intent = new Intent(context, AudioCacheSaver.class);
		// keep the cache in the static map so only its filename has to be passed
		AudioCacheService.putCacheMap(filename, cacheMap);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
		// Only one name is tracked, so starting a save of another file replaces it and results for
		// the earlier file no longer match.
		savingFilename = filename;
		// ContextCompat uses startForegroundService from Android 8.0 on and plain startService
		// before.
		ContextCompat.startForegroundService(context, intent);
	}

	/**
	 * Reads the flag markNotFound writes under "notfound_" plus the name, for example
	 * "notfound_bells.dat" for "bells.dat"; an unset flag or an empty name reads as false.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs!=null) {
				String key = "notfound_"+filename;
				return prefs.getBoolean(key, false);
			}
		}
		return false;
	}

	/**
	 * apply writes to disk in the background, but the in-memory preferences change at once, so a
	 * later isNotFound in this process already sees the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename!=null && filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null) {
					String key = "notfound_"+filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Null for a null or empty name, before the registry exists, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename==null || filename.length()==0) {
			return null;
		}
		return (cacheMaps!=null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Sent after a plain load and after a merge-and-delete load.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.churchbells.sounds.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.evretec.churchbells.sounds.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A second request for the file already loading is dropped. loadingFilename is cleared only by
	 * a LOADED result for the current file (or for any file while none is current), or by
	 * CANCELLED, FILE_NOT_FOUND or ERROR for that name.
	 */
	final void loadCache(String filename) {
		if (filename==null || filename.length()==0) return;
		// already loading?
		if (filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		// Starting the queued file directly also takes it off the queue, so the saver receiver
		// does not load it a second time.
		if (filename.equals(queuedLoadFilename)) {
			queuedLoadFilename = "";
		}
	}

	/**
	 * True only for a non-null URL found in pendingUrls; a null set means nothing is pending.
	 */
	final boolean isPending(String toUrl) {
		return (pendingUrls!=null) && (toUrl!=null) && pendingUrls.contains(toUrl);
	}

	private void showForegroundNotification(Notification notification) {
		// Every download that is started counts once here. Terminal
		// broadcasts for pending URLs count it back down, and at zero the cache is saved and the
		// foreground notification removed.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * One builder is kept and changed in place, so text and progress from one download stay until
	 * overwritten; download() clears the text before showing it. The "audio_cache" channel is the
	 * one onCreate creates.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Handles FileDownloader results. A result changes the map when it names the current map file
	 * or its URL is already in the current map; a DOWNLOADED result naming another non-empty file
	 * is also passed to AudioCacheUpdater when URL and path are non-empty.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME");
			// A null file name extra gives false.
			boolean operationsTransferredToMainService = (filename!=null) && filename.equals(currentFilename);
			if ("com.evretec.churchbells.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
				if (fromUrl!=null && fromUrl.length()>0) {
					// Adding the URL here marks it pending even when this service did not start
					// the download.
					boolean allowed = operationsTransferredToMainService || cacheMap.contains(fromUrl);
					if (allowed) {
						String toPath = intent.getStringExtra("com.evretec.churchbells.sounds.extra.TO_PATH");
						cacheMap.setStatus(fromUrl, Status.DOWNLOADING);
						addPendingUrl(fromUrl);
						broadcastDownloading(fromUrl, toPath);
					}
				}
			}
			// A separate if rather than part of the else chain; the actions differ, so at most one
			// branch still runs.
			if ("com.evretec.churchbells.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
				if (fromUrl!=null && fromUrl.length()>0) {
					boolean allowed = operationsTransferredToMainService || cacheMap.contains(fromUrl);
					if (allowed) {

						// get the path so we can associate it with this URL
						String toPath = intent.getStringExtra("com.evretec.churchbells.sounds.extra.TO_PATH");
						// Flag and status are set before autoplay fires, so whatever the autoplay
						// intent triggers finds the item marked downloaded.
						cacheMap.setDownloaded(fromUrl, true);

						cacheMap.setStatus(fromUrl, Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						// Read before the URL is removed below; reading it afterwards would give
						// false for every result not naming the current file.
						boolean pending = operationsTransferredToMainService || isPending(fromUrl);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						// Only pending results lower the count; clamping at zero stops a result
						// for a download this service never counted from leaving it negative, and
						// reaching zero saves the map and leaves the foreground state.
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whether or not the current map was updated above, so a URL also present
					// in the current map is still recorded in the file the download was made for.
					if (!operationsTransferredToMainService) {
						String toPath = intent.getStringExtra("com.evretec.churchbells.sounds.extra.TO_PATH");
						// let the updater record the download in the cache file it belongs to
						if (filename!=null && filename.length()>0 && fromUrl!=null && fromUrl.length()>0 && toPath!=null && toPath.length()>0) {
							AudioCacheService service = AudioCacheService.this;
							Intent updaterIntent = new Intent("com.evretec.churchbells.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
							if (intent!=null) {
								// The downloader's extras are copied first, so the three extras
								// set below replace any of the same name.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.evretec.churchbells.sounds.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.evretec.churchbells.sounds.extra.KEY", fromUrl);
							updaterIntent.putExtra("com.evretec.churchbells.sounds.extra.PATH", toPath);
							// The updater's result returns as an AudioCacheUpdater broadcast to
							// AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(service, updaterIntent);
						}
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
				if (fromUrl!=null && fromUrl.length()>0) {
					boolean allowed = operationsTransferredToMainService || cacheMap.contains(fromUrl);
					if (allowed) {
						// Missing byte counts default to 0; notify reuses the foreground
						// notification's id, so the shown notification is updated in place with
						// the last part of TO_PATH as its text.
						long bytesRead = intent.getLongExtra("com.evretec.churchbells.sounds.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.evretec.churchbells.sounds.extra.TOTAL_BYTES", 0);
						String fileName = getFileName(intent.getStringExtra("com.evretec.churchbells.sounds.extra.TO_PATH"));
						Notification notification = getDownloadNotification()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)bytesRead, false)
							.build()
						;
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
				if (fromUrl!=null && fromUrl.length()>0) {
					boolean allowed = operationsTransferredToMainService || cacheMap.contains(fromUrl);
					if (allowed) {
						// Status is set for every accepted result; the list and count are adjusted
						// only for pending ones, as for DOWNLOADED.
						cacheMap.setStatus(fromUrl, Status.CANCELLED);
						boolean pending = operationsTransferredToMainService || isPending(fromUrl);
						if (pending) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FROM_URI");
				if (fromUrl!=null && fromUrl.length()>0) {
					boolean allowed = operationsTransferredToMainService || cacheMap.contains(fromUrl);
					if (allowed) {
						cacheMap.setStatus(fromUrl, Status.ERROR);
						String errorMessage = intent.getStringExtra("com.evretec.churchbells.sounds.extra.ERROR_MESSAGE");
						// With a message the error goes out without a FILE extra; without one,
						// broadcastError() sends an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0) {
							broadcastError(errorMessage);
						} else {
							broadcastError();
						}
						boolean pending = operationsTransferredToMainService || isPending(fromUrl);
						if (pending) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	final void broadcastDownloading(String fromUrl, String toPath) {
		String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.DOWNLOADING";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.FROM_URI", fromUrl);
		intent.putExtra("com.evretec.churchbells.sounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorMessage, carries no FILE extra.
	 */
	final void broadcastError(String message) {
		String action = "com.evretec.churchbells.sounds.AudioCache.broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.evretec.churchbells.sounds.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles AudioCacheSaver results. Any result for savingFilename ends that save and starts a
	 * queued load; results for other names are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					// Stamped on receipt, this makes isChangedSinceSave false until the next
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.evretec.churchbells.sounds.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.evretec.churchbells.sounds.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					// A queued load starts after every outcome, in the CANCELLED and ERROR
					// branches as well.
					if (queuedLoadFilename!=null && queuedLoadFilename.length()>0) {
						loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedLoadFilename!=null && queuedLoadFilename.length()>0) {
						loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedLoadFilename!=null && queuedLoadFilename.length()>0) {
						loadCache(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A plain LOADED makes the loaded file current only if it
	 * already is or none is; MERGE_AND_DELETE marks a one-time load whose data is absorbed into
	 * the current file and whose own file is then removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				if (filename!=null && filename.length()>0) {
					// For a one-time load the current map is merged into the loaded one, which
					// then stands under the current file name while the loaded file is deleted and
					// marked not found.
					boolean oneTimeLoad = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.MERGE_AND_DELETE", false);
					if (oneTimeLoad) {
						boolean copied = false;
						// merge the current cachemap into the loaded one
						if (filename!=null && filename.length()>0) {
							if (!filename.equals(currentFilename)) {
								AudioCacheMap newCacheMap = getCacheMap(filename);
								if (newCacheMap != null) {
									newCacheMap.callback = deleteCallback;
									newCacheMap.statusListener = itemListener;
									if (newCacheMap != cacheMap && cacheMap != null) {
										newCacheMap.merge(cacheMap);
									}
									cacheMap = newCacheMap;
									// With no current file, putCacheMap ignores the empty name and
									// the merged map stays unregistered.
									AudioCacheService.putCacheMap(currentFilename, cacheMap);
									// now that it has been merged, delete the file
									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										//noinspection ResultOfMethodCallIgnored
										new FileDeleter(new FileDeleter.FileDeleteCallback() {
											@Override
											public void onComplete(boolean deleted) {
												// the result is not needed
											}
										}).execute(path);
									}
									// Marked whether or not the file still existed, so isNotFound
									// reports it from now on; the old name's registry entry is
									// dropped because its data now lives under the current name.
									markNotFound(AudioCacheService.this, filename);
									if (filename!=null && filename.length()>0) {
										if (cacheMaps != null) {
											cacheMaps.remove(filename);
										}
									}
									copied = true;
								}
							}
						}
						// The change stamp makes the next saveIfChanged write the merged map under
						// the current name; loadingFilename is left as it was.
						if (copied) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename) || currentFilename==null || currentFilename.length()==0) {
						// A LOADED result for another file while one is current skips this branch
						// and loadingFilename keeps that name. Here merge is true, so the map used
						// so far is folded into the loaded one, and the change stamp below has
						// saveIfChanged write the result back.
						switchCache(filename, true);
						if (filename.equals(queuedLoadFilename)) {
							queuedLoadFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				// Only the load in progress is cancelled; results for other names are ignored.
				if (filename!=null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				boolean oneTimeLoad = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.MERGE_AND_DELETE", false);
				// A one-time file that does not exist is only marked not found, with no error
				// broadcast and loadingFilename untouched.
				if (oneTimeLoad) {
					// mark it as not found
					markNotFound(AudioCacheService.this, filename);
				}
				else
				if (filename!=null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.evretec.churchbells.sounds.extra.FILENAME");
				boolean oneTimeLoad = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.MERGE_AND_DELETE", false);
				// Errors from one-time loads are dropped without a broadcast.
				if (!oneTimeLoad) {
					if (filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in another map file. SAVED fires
	 * autoplay and re-announces the download; for a URL still pending, each of the three actions
	 * also removes it and counts the download as ended.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					String toPath = intent.getStringExtra("com.evretec.churchbells.sounds.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.churchbells.sounds.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}
					// A URL the downloader receiver already removed from pendingUrls is announced
					// again but not counted a second time.
					if (isPending(fromUrl)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUrl, toPath);
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					boolean pending = isPending(fromUrl);
					if (pending) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else
			if ("com.evretec.churchbells.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.evretec.churchbells.sounds.extra.KEY");
				if (fromUrl != null && fromUrl.length() > 0) {
					boolean pending = isPending(fromUrl);
					if (pending) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
