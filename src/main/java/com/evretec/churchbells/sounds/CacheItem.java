/*
 * Keeps one cache entry's state in public fields that callers read and write directly. copy gives
 * an independent snapshot of those fields, and empty hands out one shared instance.
 */
package com.evretec.churchbells.sounds;

import java.io.File;

/**
 * What the cache keeps for one key (a sound's URI): the path of its file in the cache directory,
 * whether that file has been downloaded (local), its status, the download's progress in percent
 * and the saved playback position in milliseconds.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * One instance is shared by every caller of empty(), so writing its fields changes what all of
	 * them see.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean local;
	public Status status = Status.NONE;
	/**
	 * The last component of path: the file's name within the cache directory.
	 */
	public String fileName = "";
	public String path = "";
	public int progress;
	public int position;

	public static CacheItem empty() {
		return EMPTY;
	}

	/**
	 * Maps null to the empty string so path is never null, and keeps fileName in step; for example
	 * "/cache/a/bell.mp3" gives fileName "bell.mp3", and "" gives "".
	 */
	final void setPath(String path) {
		this.path = (path!=null) ? path : "";
		fileName = new File(this.path).getName();
	}

	/**
	 * A field-by-field copy; the strings are shared but immutable, so changing the copy never
	 * touches this item.
	 */
	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.local = local;
		item.status = status;
		item.fileName = fileName;
		item.path = path;
		item.progress = progress;
		item.position = position;
		return item;
	}
}
