/*
 * A holder class for the Command enum; it cannot be instantiated.
 */
package com.talrodex.music.insurance;

/** The commands a service's player may or may not take in its current state (see {@link AudioPlayer}). */
public final class PlayerCommand {

	public enum Command {
		PLAY, PAUSE, STOP, SEEK_TO
	}

	private PlayerCommand() {
	}
}
