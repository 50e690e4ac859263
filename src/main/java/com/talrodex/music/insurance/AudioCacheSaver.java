/*
 * Serializes the cache map that AudioCacheService has registered under the requested name into a
 * private app file, on the IntentService worker thread. The service enters the foreground as soon
 * as it is created, before any request is handled. The loader and the updater share its write,
 * notification and reply helpers, so all three answer in the same form.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under extra.FILENAME to the app file of that name, in the foreground,
 * and broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// A name with no registered map gets ERROR and the file is left alone.
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException error) {
				error.printStackTrace();
			}
		}
		reply(this, "com.talrodex.music.insurance.AudioCacheSaver.broadcast." + result, intent);
	}

	/** The notification that a service started by startForegroundService must show. */
	static void showNotification(Service service) {
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build();
		service.startForeground(R.id.audio_cache_save_notification, notification);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier file of that name; the stream is closed even when the
		// write throws.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
		try {
			out.writeObject(map);
		} finally {
			out.close();
		}
	}

	/** Broadcasts a result locally, with the extras of the request it answers. */
	static void reply(Context context, String action, Intent request) {
		// putExtras copies every extra of the request into the broadcast; CATEGORY_DEFAULT lets
		// receivers whose filters list that category match it.
		Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		// Local broadcasts reach only receivers registered in this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
