/*
 * Each lookup reads the given context's theme, so a context from createThemedContext yields that
 * theme's values.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours for the audio screens' control bar, read from the theme's attributes. */
public final class ThemeAttrs {
	private static final int DEFAULT_COLOR = 0xDFFFFFFF;

	private ThemeAttrs() {
	}

	/** The colour an attribute of the context's theme names, or the default light colour. */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, DEFAULT_COLOR);
		} finally {
			// The TypedArray is recycled in finally, after the colour has been read.
			a.recycle();
		}
	}

	/** The resource an attribute of the context's theme refers to, or 0 when it has none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so a reference stays a reference and data holds its resource id;
		// any other value type gives 0.
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The primary colour faded, for controls that are off. */
	public static int getInactiveColor(Context context, int primaryColor) {
		// & binds tighter than |, so the colour channels stay and alpha becomes 0x80: 0xFF336699
		// turns into 0x80336699.
		return primaryColor & 0x00FFFFFF | 0x80000000;
	}
}
