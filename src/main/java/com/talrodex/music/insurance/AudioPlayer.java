/*
 * Pairs a newly created MediaPlayer with two flags the service sets: prepared once playback
 * starts, and liveStream from the track's type.
 */
package com.talrodex.music.insurance;

import android.media.MediaPlayer;

/** The audio service's MediaPlayer with what it has loaded: whether it is prepared, and whether it plays a live stream. */
class AudioPlayer {
	final MediaPlayer mediaPlayer = new MediaPlayer();
	boolean prepared;
	boolean liveStream;

	/** Play, pause and stop need a prepared player; seeking also needs a track that is not a live stream. */
	boolean isCommandSupported(PlayerCommand.Command command) {
		return prepared && (command != PlayerCommand.Command.SEEK_TO || !liveStream);
	}

	void seekTo(int ms) {
		mediaPlayer.seekTo(ms);
	}
}
