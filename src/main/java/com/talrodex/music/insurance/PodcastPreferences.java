/*
 * Reads the player type from the private "PodcastPreferences" store and falls back on STREAM when
 * none is stored.
 */
package com.talrodex.music.insurance;

import android.content.Context;

/** The stored podcast settings. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("playerType", PlayerType.STREAM.name()));
	}
}
