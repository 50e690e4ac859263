/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.talrodex.music.insurance;

import android.widget.Toast;

final class Audio522344$19 implements Runnable {
    final Audio522344 audio;

    Audio522344$19(Audio522344 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
