/*
 * Holds one parsed status line as immutable fields; RemoteInfoTask builds them, and one shared
 * instance stands for no information.
 */
package com.talrodex.music.insurance;

/** A live stream's server status, as its Shoutcast status page gives it (see {@link RemoteInfoTask}). */
public final class TrackInfo {

	/**
	 * All zeros and an empty title, so a caller that skips the identity check still reads offline,
	 * no listeners and no song.
	 */
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the server has its source, that is the stream is on air. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Package-private, so only code in this package builds values.
	 */
	TrackInfo(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
			int bitrate, String songTitle) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no information" value; callers compare with ==. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The song now playing; empty, never null, when there is none. */
	public String getSongTitle() {
		return songTitle;
	}
}
