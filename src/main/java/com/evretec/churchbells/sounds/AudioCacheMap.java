/*
 * Keeps per-sound cache state (path, downloaded flag, status, progress, playback position) in
 * insertion order, bounded by maxSize. Every setter goes through add, which may trim the oldest
 * entries under the lock and queue their files in dropped. After releasing the lock the setter
 * calls deleteDropped, which removes those files and reports them to callback; status setters then
 * notify statusListener. write and read turn the whole map into one JSON text and back for the
 * loader, saver and updater services.
 */
package com.evretec.churchbells.sounds;

import android.net.Uri;
import android.os.Environment;

import com.evretec.churchbells.sounds.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key (a sound's URI), oldest first. Past maxSize the oldest item is dropped,
 * and the file it downloaded is deleted and reported through callback. The map is used from the
 * main thread and from background threads, so every access holds its lock; the listener and the
 * callback are called without it.
 */
public class AudioCacheMap {

	public interface Callback {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * A map that stays empty: with a maximum size of 0 every item put in it is dropped at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read once into a local before each use, since another thread may replace it at any time.
	 */
	public volatile Callback callback;
	public volatile CacheOperations.StatusListener statusListener;

	private final int maxSize;
	/**
	 * LinkedHashMap's insertion order gives the age order that trim relies on: the first entry is
	 * the oldest.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	// dropped items whose files are still to be deleted, outside the lock
	private List<Map.Entry<String, CacheItem>> dropped;

	public AudioCacheMap(int maxSize, Callback callback) {
		this.maxSize = maxSize;
		this.callback = callback;
	}

	/**
	 * Puts copies of the other map's items in this one, replacing items of the same keys; they
	 * count as the newest.
	 */
	public final void merge(AudioCacheMap other) {
		// Merging a map into itself does nothing.
		if (other==null || other==this) return;
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
		// The two locks are taken one after the other and never nested, so two maps merging into
		// each other cannot deadlock; the copies keep the other map's item objects from being
		// shared.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Removing first makes a key already present count as newest, since put alone
				// leaves a LinkedHashMap entry in its old place.
				items.remove(entry.getKey());
				items.put(entry.getKey(), entry.getValue());
			}
			trim();
		}
		deleteDropped();
	}

	public final synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * A copy of the item, or CacheItem.empty() when the key is not in the map.
	 */
	public final synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A copy lets the caller read its fields outside the lock without seeing later changes.
		return (item!=null) ? item.copy() : CacheItem.empty();
	}

	public final synchronized Status getStatus(String key) {
		CacheItem item = items.get(key);
		return (item!=null) ? item.status : Status.NONE;
	}

	/**
	 * statusListener hears of the new status when it differs from the old one.
	 */
	public final void setStatus(String key, Status status) {
		Status old;
		synchronized (this) {
			// Setting a status for an unknown key adds it, which can push out the oldest item.
			CacheItem item = add(key);
			old = item.status;
			item.status = status;
		}
		// Called outside the lock, so the listener may call back into the map.
		changed(key, old, status);
	}

	public final void setProgress(String key, int percent) {
		synchronized (this) {
			add(key).progress = percent;
		}
		deleteDropped();
	}

	public final void setProgressAndStatus(String key, int percent, Status status) {
		Status old;
		synchronized (this) {
			CacheItem item = add(key);
			item.progress = percent;
			old = item.status;
			item.status = status;
		}
		changed(key, old, status);
	}

	public final synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return (item!=null) && item.local;
	}

	public final void setDownloaded(String key, boolean downloaded) {
		synchronized (this) {
			add(key).local = downloaded;
		}
		deleteDropped();
	}

	/**
	 * The path of the key's file, or "" when there is none.
	 */
	public final synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return (item!=null) ? item.path : "";
	}

	public final void setPath(String key, String path) {
		synchronized (this) {
			add(key).setPath(path);
		}
		deleteDropped();
	}

	/**
	 * The saved playback position of the item, in milliseconds.
	 */
	public final void setPosition(String key, int position) {
		synchronized (this) {
			add(key).position = position;
		}
		deleteDropped();
	}

	/**
	 * The key whose file is at path, or "" when there is none.
	 */
	public final synchronized String getKey(String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (entry.getValue().path.equals(path)) {
				return entry.getKey();
			}
		}
		return "";
	}

	/**
	 * The app's cache folder on external storage.
	 */
	public final String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.evretec.churchbells.sounds/cache/audio").getPath();
	}

	/**
	 * A path in the cache directory named after the URL's last segment, numbered when another key
	 * has that path or a file is there already.
	 */
	public final String generatePath(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		// E.g. ".../bells/Big Toll.mp3" gives "Big_Toll.mp3"; any character outside letters,
		// digits, dot, underscore and dash becomes an underscore.
		name = (name!=null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		if (name.length()==0) {
			name = "audio";
		}
		// A leading dot (index 0) is not taken as an extension, so ".mp3" would be numbered
		// ".mp3_1".
		int dot = name.lastIndexOf('.');
		String base = (dot>0) ? name.substring(0, dot) : name;
		String extension = (dot>0) ? name.substring(dot) : "";
		String directory = getDirectory();
		for (int n = 0; ; n++) {
			String path = new File(directory, (n==0) ? name : base+"_"+n+extension).getPath();
			String owner = getKey(path);
			// A path held by this same URL may be reused, but only when no file exists there;
			// otherwise the loop tries "_1", "_2" and so on until a free name turns up.
			if ((owner.length()==0 || owner.equals(url)) && !new File(path).exists()) {
				return path;
			}
		}
	}

	/**
	 * The text is built under the lock and written after it is released, so slow output does not
	 * block other threads.
	 */
	final void write(OutputStream out) throws IOException {
		String text;
		try {
			synchronized (this) {
				JSONArray array = new JSONArray();
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("path", item.path)
						.put("downloaded", item.local)
						.put("status", item.status.name())
						.put("progress", item.progress)
						.put("position", item.position));
				}
				text = new JSONObject().put("items", array).toString();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(text.getBytes("UTF-8"));
	}

	/**
	 * Adds the items written by write. A file that is not such a text throws IOException.
	 */
	final void read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// The whole stream is read before the lock is taken.
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		try {
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			synchronized (this) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					// Only "key" is required; other fields default when absent, e.g. a missing
					// status becomes NONE. New items are added in file order, so the file's oldest
					// stay oldest, and a file longer than maxSize drops its first items.
					CacheItem item = add(object.getString("key"));
					item.setPath(object.optString("path"));
					item.local = object.optBoolean("downloaded");
					// An unknown status name throws IllegalArgumentException, which is turned into
					// IOException below.
					item.status = Status.valueOf(object.optString("status", Status.NONE.name()));
					item.progress = object.optInt("progress");
					item.position = object.optInt("position");
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		deleteDropped();
	}

	/**
	 * The key's item, added as the newest when missing. Called with the lock held.
	 */
	private CacheItem add(String key) {
		// With maxSize 0, trim removes the new item at once, so writes to the returned item do not
		// stay in the map.
		CacheItem item = items.get(key);
		if (item==null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// E.g. maxSize 3 with four items removes only the first, because the size is checked again
		// before each step.
		while (items.size()>maxSize && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			iterator.remove();
			// Only items with a downloaded file are queued for deletion; the others are just
			// forgotten.
			if (entry.getValue().local && entry.getValue().path.length()>0) {
				if (dropped==null) {
					dropped = new ArrayList<>();
				}
				dropped.add(entry);
			}
		}
	}

	private void changed(String key, Status old, Status status) {
		deleteDropped();
		CacheOperations.StatusListener listener = statusListener;
		// Setting a status to its current value is not reported.
		if (listener!=null && old!=status) {
			listener.onStatusChanged(key, status);
		}
	}

	private void deleteDropped() {
		List<Map.Entry<String, CacheItem>> list;
		synchronized (this) {
			// Taking the list and clearing the field in one locked step deletes each dropped file
			// once, even when several threads call this.
			list = dropped;
			dropped = null;
		}
		if (list==null) return;
		for (Map.Entry<String, CacheItem> entry : list) {
			String path = entry.getValue().path;
			File file = new File(path);
			// A file that is already gone counts as deleted.
			boolean success = !file.exists() || file.delete();
			Callback callback = this.callback;
			if (callback!=null) {
				callback.onDeleted(entry.getKey(), path, success);
			}
		}
	}
}
