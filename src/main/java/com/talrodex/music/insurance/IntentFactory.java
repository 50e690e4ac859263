/*
 * Static URI helpers: a URI passes through unchanged, a phone number is wrapped in a tel: URI, and
 * intent: scheme links are unwrapped into the data or fallback URL they carry.
 */
package com.talrodex.music.insurance;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Builds the URIs that the web page screens hand to other apps. */
public final class IntentFactory {

	private IntentFactory() {
	}

	/**
	 * The URI for an outside app; the request code (5432 phone, sms and store, 5418 mail and maps, 5383 video)
	 * names the kind of app, which the URI already carries in its scheme.
	 */
	public static Uri prepareUri(Uri uri, int requestCode) {
		return uri;
	}

	/** A tel: URI for a phone number. */
	public static Uri prepareUri(String phoneNumber, int requestCode) {
		// Routes through the Uri overload, so both forms come back the same way.
		return prepareUri(Uri.fromParts("tel", phoneNumber, null), requestCode);
	}

	/**
	 * What an outside app opens for a link that is neither a web page nor a known scheme: an intent: URI gives
	 * its data, else its browser fallback URL; any other URI stays as it is.
	 */
	public static Uri resolveUri(Uri uri) throws URISyntaxException {
		if (!"intent".equalsIgnoreCase(uri.getScheme())) {
			return uri;
		}
		// Parsing with URI_INTENT_SCHEME reads the intent's data and extras, including the browser
		// fallback, out of the link.
		Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		if (intent.getData() != null) {
			return intent.getData();
		}
		String fallback = intent.getStringExtra("browser_fallback_url");
		if (fallback == null) {
			// A link with neither gives nothing to open, so it fails like a malformed URI and
			// callers handle both alike.
			throw new URISyntaxException(uri.toString(), "intent without data or fallback URL");
		}
		return Uri.parse(fallback);
	}
}
