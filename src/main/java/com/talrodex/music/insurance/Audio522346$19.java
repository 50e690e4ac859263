package com.talrodex.music.insurance;

import android.widget.Toast;

/** Runnable that shows a Toast when the track info could not be fetched.
 */
final class Audio522346$19 implements Runnable {
	private final Audio522346 audio;
	
	Audio522346$19(Audio522346 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed here, just as on the success paths.
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
