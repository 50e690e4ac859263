/*
 * Reads the theme and label straight from the ApplicationInfo, so the results follow the
 * manifest's application entry.
 */
package com.talrodex.music.insurance;

import android.content.Context;

/** Looks up the theme the app runs with. */
public class ThemeHelper {

	/** The resource id of the application's theme. */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/** The resource id of the app's label, the title a screen shares when it has nothing else to name. */
	public static int getDefaultResource(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of a string resource, or the app's label when there is none. */
	public static String getTitle(Context context, int resId) {
		// 0 means no resource; loadLabel works for a label given either as a resource or as
		// literal text.
		return resId != 0 ? context.getString(resId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
