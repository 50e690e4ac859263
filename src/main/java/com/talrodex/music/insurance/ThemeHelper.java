package com.talrodex.music.insurance;

import android.content.Context;

/** Looks up the theme the app runs with. */
public class ThemeHelper {

	/** The resource id of the application's theme. */
	public static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}
}
