/*
 * Runs on the IntentService worker thread, one request at a time, deserializing a cache map and
 * registering it with the cache service.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the AudioCacheMap saved in the app file named by extra.FILENAME, registers it with AudioCacheService
 * under that name and broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
		} catch (FileNotFoundException error) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException error) {
			error.printStackTrace();
			result = "ERROR";
		}
		// The reply carries the request's extras, FILENAME included, so a receiver can match it to
		// the request it sent.
		AudioCacheSaver.reply(this, "com.talrodex.music.insurance.AudioCacheLoader.broadcast." + result, intent);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
		try {
			// The cast throws ClassCastException if the file holds some other object; the stream
			// is closed in every case.
			return (AudioCacheMap) in.readObject();
		} finally {
			in.close();
		}
	}
}
