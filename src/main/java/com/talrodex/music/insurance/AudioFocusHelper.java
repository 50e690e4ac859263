/*
 * Wraps AudioManager's two focus APIs: the AudioFocusRequest form, and the older stream-type form
 * that passes this object as the listener. Focus changes act on the service's current player and
 * call its pause and resume methods. resumeOnGain remembers across a transient loss whether
 * playback should come back.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Asks for and gives up audio focus for a service, and pauses, ducks or resumes its playback as focus changes. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;
	private boolean resumeOnGain;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, service.getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Read on every change, because the service makes a new player for each track; it is null
		// while nothing is loaded.
		AudioPlayer player = service.adLoader;
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (player != null) {
					// Brings the volume back to full after ducking.
					player.mediaPlayer.setVolume(1f, 1f);
				}
				if (resumeOnGain) {
					resumeOnGain = false;
					// Resumes only when a transient loss paused a track that was playing; a full
					// loss clears the flag first.
					service.playIfPaused(null);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (player != null && service.isPlaying()) {
					// Ducks to 20% volume while another app plays briefly over it, and only while
					// playing.
					player.mediaPlayer.setVolume(0.2f, 0.2f);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Recorded before pausing, because the pause changes isPlaying.
				resumeOnGain = service.isPlaying();
				service.pauseIfPlaying();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				resumeOnGain = false;
				service.pauseIfPlaying();
				break;
			default:
				break;
		}
	}
}
