/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread, taking the registered map
 * first, then the saved file, then a new empty map. Whichever map it gets is registered before it
 * is changed, so later lookups by that name find the updated copy. The foreground notification and
 * the file and reply helpers are shared with AudioCacheSaver.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: on SET_DOWNLOADED it marks extra.KEY
 * as downloaded and pinned at extra.PATH in the map of extra.AUDIO_CACHE_FILENAME (registered, else read
 * from its file), saves that map, and broadcasts AudioCacheUpdater.broadcast.SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action returns without sending a reply.
		if (!"com.talrodex.music.insurance.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.talrodex.music.insurance.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException error) {
					// A missing file starts an empty map with no removal callback, so deleting a
					// replaced file goes unreported.
					map = new AudioCacheMap(null);
				}
				AudioCacheService.registerCache(filename, map);
			}
			// Path first, then pinned, then state; each setter reports its own change, and setPath
			// may delete a file recorded earlier for the key.
			map.setPath(key, intent.getStringExtra("com.talrodex.music.insurance.extra.PATH"));
			map.setPinned(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The whole map is written, not only the changed entry.
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		} catch (IOException | ClassNotFoundException error) {
			error.printStackTrace();
		}
		AudioCacheSaver.reply(this, "com.talrodex.music.insurance.AudioCacheUpdater.broadcast." + result, intent);
	}
}
