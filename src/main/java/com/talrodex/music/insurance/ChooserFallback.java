/*
 * Static helpers for setting a wallpaper: a version check for the chooser, and a lookup of an
 * activity that handles ACTION_SET_WALLPAPER, which can then be launched.
 */
package com.talrodex.music.insurance;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * What "Set as wallpaper" falls back on when no app takes the "Set as" chooser: the system's wallpaper picker, where
 * the system has one. Without it the screens set the wallpaper themselves.
 */
public final class ChooserFallback {

	private ChooserFallback() {
	}

	/** Whether the "Set as" chooser can be offered: it needs the media store paths of API 9 and later. */
	public static boolean canUseChooser() {
		return Build.VERSION.SDK_INT >= 9;
	}

	/** Whether an app of the system picks wallpapers. */
	public static boolean hasFallback() {
		// The application's package manager lets this be asked without an Activity; a null resolve
		// means no app handles the action, and starting it then would throw
		// ActivityNotFoundException.
		return pickerIntent().resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
	}

	/** Opens the system's wallpaper picker. */
	public static void showFallback(Activity activity) {
		activity.startActivity(pickerIntent());
	}

	private static Intent pickerIntent() {
		return new Intent(Intent.ACTION_SET_WALLPAPER);
	}
}
