/*
 * Holds one static helper that starts the given intent from the given activity; the class cannot
 * be instantiated.
 */
package com.talrodex.music.insurance;

import android.app.Activity;
import android.content.Intent;

/** Starts the screen a screen of the app opens. */
public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	public static void launch(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
