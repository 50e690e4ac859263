/*
 * A one-constant enum; STREAM is its only choice.
 */
package com.talrodex.music.insurance;

/** How podcast episodes are played: streamed from their address. */
public enum PlayerType {
	STREAM
}
