package com.talrodex.music.insurance;

import android.widget.Toast;

final class Audio520360$19
implements Runnable {
    final Audio520360 this$0;

    Audio520360$19(Audio520360 audio520360) {
        this.this$0 = audio520360;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
