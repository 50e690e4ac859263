/*
 * Reports a failed track-info lookup to the user with a long toast on the owner context; no
 * track-info dialog is shown.
 */
package com.talrodex.music.insurance;

import android.widget.Toast;

final class Audio522349$19 implements Runnable {
    final Audio522349 owner;
    
    Audio522349$19(final Audio522349 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
