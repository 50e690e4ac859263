/*
 * Turns link targets into started activities: an app link's host is looked up as a class name in
 * this app's package and checked to be an Activity before it is started, while plain URLs and
 * message URIs become implicit view and send-to intents. A wallpaper policy check, behind an API
 * level test, sits alongside.
 */
package com.talrodex.music.insurance;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Starts what the web page screens' links ask for: another screen of this app, or an outside app. */
public final class IntentHelper {

	/** The extra that names a bundled page, under the screen's asset folder, for a web page screen to show. */
	public static final String NAVIGATION_PAGE = "com.talrodex.music.insurance.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	/**
	 * Opens an app link, {@code andromo://ScreenClass/page.html}: the screen of this app named by the host, given
	 * the path as its {@link #NAVIGATION_PAGE}. Returns false when no such screen can be started.
	 */
	public static boolean openUri(Activity activity, Uri uri) {
		String screen = uri.getHost();
		if (screen == null || screen.isEmpty()) {
			return false;
		}
		try {
			Class<?> target = Class.forName(activity.getPackageName() + "." + screen);
			// Checking the type first means only Activity subclasses are ever started.
			if (!Activity.class.isAssignableFrom(target)) {
				return false;
			}
			Intent intent = new Intent(activity, target);
			String page = uri.getPath();
			// A link with no path starts the screen without the extra.
			if (page != null && !page.isEmpty()) {
				intent.putExtra(NAVIGATION_PAGE, page);
			}
			activity.startActivity(intent);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens a URL in the app that views it, usually a browser; throws ActivityNotFoundException when none can. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting from a non-Activity context needs a new task, else the platform refuses the
			// start.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** A message intent for an sms: or smsto: URI. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** Whether the device forbids this app to set the wallpaper, which hides the gallery's wallpaper features. */
	public static boolean isWallpaperDisabled() {
		// The policy query exists from API 24; on older releases setting is taken to be allowed.
		return Build.VERSION.SDK_INT >= 24
				&& !WallpaperManager.getInstance(AndromoApplication.getInstance()).isSetWallpaperAllowed();
	}
}
