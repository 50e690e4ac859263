/*
 * Runnable that removes dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.talrodex.music.insurance;

import android.widget.Toast;

final class Audio520360$19
implements Runnable {
    final Audio520360 audio;

    Audio520360$19(Audio520360 audio520360) {
        this.audio = audio520360;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
