/*
 * Holds the mutable per-track state that an audio cache map stores under the track's uri; it is
 * serializable so entries can be persisted, and one shared instance stands for a missing entry.
 */
package com.talrodex.music.insurance;

import java.io.Serializable;

/** One track's entry in an {@link AudioCacheMap}: its download and play state, local file and resume position. */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

	/**
	 * empty() hands back this one instance on every call, so callers share it rather than getting
	 * a fresh entry.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	/** The entry's key: the track's uri. */
	public final String fileName;
	public CacheState state = CacheState.NONE;
	/** A downloaded file that is kept for offline listening. */
	public boolean pinned;
	/** The downloaded file, or null before a download is queued. */
	public String localPath;
	/** The saved play position in milliseconds. */
	public int progress;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	/** The entry of a uri that the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
