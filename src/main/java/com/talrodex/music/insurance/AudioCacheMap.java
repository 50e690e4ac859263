/*
 * Keeps one CacheItem per key in a HashMap; every setter creates the entry when it is missing,
 * changes it only when the value differs, and then reports the change to the status callback. All
 * access to the entries goes through the map's own lock, and mergeFrom takes the other map's lock
 * too. The callbacks are transient, so a map read back from its file has none until they are set
 * again; the folder is a static field shared by every map.
 */
package com.talrodex.music.insurance;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The audio download cache: each track's uri (the key, which the callers call its file name) mapped to its
 * {@link CacheItem}. AudioCacheSaver and AudioCacheLoader write and read it as an app file; the downloaded
 * files themselves lie in one folder. Each change of an entry is reported to {@link #statusCallback}.
 */
public class AudioCacheMap implements Serializable {

	private static final long serialVersionUID = 1L;

	public interface RemovalCallback {
		void onFileDeleted(String key, String localPath, boolean deleted);
	}

	/**
	 * Built with no removal callback and shared by every holder, so a change made to it reaches
	 * all of them.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the downloaded files, set by AudioCacheService. */
	static String directory;

	transient AudioBindingState.StatusCallback statusCallback;
	transient RemovalCallback removalCallback;
	/**
	 * Default serialization writes only this field; the transient callbacks and the static folder
	 * are left out.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(RemovalCallback removalCallback) {
		this.removalCallback = removalCallback;
	}

	/** The entry of a key, made when it is missing. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	private void changed(CacheItem item) {
		// Always called while the map's lock is held, because every caller is synchronized.
		if (statusCallback != null) statusCallback.onStatusChanged(item.fileName, item.state);
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		// An unchanged value returns before the callback, so repeating a call reports nothing.
		if (item.state == state) return;
		item.state = state;
		changed(item);
	}

	public synchronized void setPinned(String key, boolean pinned) {
		CacheItem item = item(key);
		if (item.pinned == pinned) return;
		item.pinned = pinned;
		changed(item);
	}

	/** Saves the play position (milliseconds) to resume the track from. */
	public synchronized void setProgress(String key, int progress) {
		CacheItem item = item(key);
		if (item.progress == progress) return;
		item.progress = progress;
		changed(item);
	}

	/** Records the key's local file; a different file recorded before is deleted. */
	public synchronized void setPath(String key, String path) {
		CacheItem item = item(key);
		String old = item.localPath;
		// A null path throws NullPointerException here, before anything has changed.
		if (path.equals(old)) return;
		item.localPath = path;
		changed(item);
		// The old file is deleted only after the new path is recorded and reported; the removal
		// callback learns whether the delete worked.
		if (old != null && new File(old).exists()) {
			boolean deleted = new File(old).delete();
			if (removalCallback != null) removalCallback.onFileDeleted(key, old, deleted);
		}
	}

	/** Whether the key has a local file recorded (which may be gone or not yet downloaded). */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// A null or empty recorded path both count as not cached.
		return item != null && item.localPath != null && item.localPath.length() > 0;
	}

	/** The key's local file, or "" when none is recorded. */
	public synchronized String getCachePath(String key) {
		return isCached(key) ? items.get(key).localPath : "";
	}

	public String getDirectory() {
		return directory;
	}

	/** A new file in the cache folder, named after the uri, that no other file has. */
	public String generatePath(String uri) {
		// The hex hash keeps apart uris that end in the same file name, and a name already taken
		// gets a counter prefix. Example: if 1a2b_song.mp3 exists, 1_1a2b_song.mp3 is tried next,
		// then 2_1a2b_song.mp3.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		File file = new File(directory, name);
		for (int i = 1; file.exists(); i++) {
			file = new File(directory, i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		// A key with no entry reads as NONE without an entry being made, unlike the setters.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() instead of null, so callers read its fields
		// directly.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsEntry(String key) {
		return items.containsKey(key);
	}

	/** Takes over the other map's entries; they replace this map's entries of the same keys. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Both locks are held during the copy. putAll copies references, so the CacheItem objects
		// are shared and a later change through either map shows in both.
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		// Synchronized so the entries are written while no setter can change them.
		out.defaultWriteObject();
	}
}
