/*
 * Every test reads only the scheme and compares it without regard to case; a URI without a scheme
 * is never a web URL.
 */
package com.talrodex.music.insurance;

import android.net.Uri;

/** Tests and display forms of the URLs that the web page screens route. */
public final class UrlUtils {

	/** The scheme of links that open another screen of this app. */
	public static final String APP_SCHEME = "andromo";

	private static final int MAX_DISPLAY_LENGTH = 80;

	private UrlUtils() {
	}

	/** An in-app link, opened by {@link IntentHelper#openUri}. */
	public static boolean isAppLink(Uri uri) {
		return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
	}

	/** Whether the WebView loads the URL itself: web pages, the bundled pages and inline content. */
	public static boolean isWebUrl(Uri uri) {
		String scheme = uri.getScheme();
		// Relative references such as "page.html" have no scheme.
		if (scheme == null) {
			return false;
		}
		scheme = scheme.toLowerCase();
		return scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
				|| scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript");
	}

	public static String getDisplayUrl(Uri uri) {
		// Decoding turns escapes back into characters, so "a%20b" shows as "a b".
		return Uri.decode(uri.toString());
	}

	/** Shortens a long URL for a toast. */
	public static String formatDisplayUrl(String url) {
		if (url == null || url.length() <= MAX_DISPLAY_LENGTH) {
			return url;
		}
		// 79 characters plus the ellipsis make exactly 80, so a 120-character URL keeps only its
		// first 79.
		return url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** The number of a tel: link. */
	public static String getPhoneNumber(Uri uri) {
		return uri.getSchemeSpecificPart();
	}
}
