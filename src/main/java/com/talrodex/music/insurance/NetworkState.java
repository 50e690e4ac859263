/*
 * Holds a static application context, set by init, and answers two questions from it: whether the
 * active network is connected, and whether the cache folder exists or can be created.
 */
package com.talrodex.music.insurance;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/** Whether the audio cache can download and keep files; for code that holds no Context. */
public final class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	/** Called by AudioCacheService when it starts. */
	static void init(Context context) {
		NetworkState.context = context.getApplicationContext();
	}

	/** Whether a network connection is up, so that downloads can run. */
	public static boolean isAvailable() {
		// Before init runs, context is null and the answer is false.
		ConnectivityManager manager = context == null ? null
				: (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether the cache folder can hold files, so that downloaded files are kept. */
	public static boolean isCacheAllowed() {
		String directory = AudioCacheMap.directory;
		// mkdirs runs only when the folder is missing, so the first call may create it; a null
		// folder always answers false.
		return directory != null && (new File(directory).isDirectory() || new File(directory).mkdirs());
	}
}
