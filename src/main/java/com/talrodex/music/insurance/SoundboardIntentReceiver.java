/*
 * Receives broadcasts, but onReceive ignores every intent, so delivery has no effect.
 */
package com.talrodex.music.insurance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
