/*
 * Runs on the IntentService worker thread, one intent at a time. Below Android 10 the audio is
 * written to a file first and the file's path is stored in the new media store row. From Android
 * 10 the row is inserted first and the audio is written through its content URI, since the media
 * store then owns the file. A null insert result or an IOException leaves the result at ERROR.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (a bundled asset under the
 * AUDIO_FOLDER extra, else the file at its address) into the shared storage folder of that sound type through the
 * media store and makes the copy the default for RINGTONE_TYPE (a RingtoneManager TYPE_ constant).
 * Broadcasts RINGTONE_SET or ERROR locally when done.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.talrodex.music.insurance.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		// The last path segment names both the file and the row: "sounds/bell.wav" gives
		// "bell.wav".
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Any type other than alarm or notification is stored with the ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// For each of the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		try {
			File file = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// Before Android 10 the app writes the file itself and the media store records its path.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			} else {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				// A null file means the Android 10 path, where the row exists before its audio.
				if (file == null) {
					copy(item, folder, resolver.openOutputStream(uri));
				}
				// Reached only after the audio is in place, since a failed copy throws first.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sent on success and failure alike, so a waiting screen always hears back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
	}

	/** Copies the track into out and closes both. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		String path = item.uri;
		if (item.isAsset() && folder != null && folder.length() > 0) {
			// A bundled asset under a folder is opened at folder/uri: "Audio" and "bell.wav" give
			// "Audio/bell.wav".
			path = folder + "/" + path;
		}
		try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closing out in finally also covers a failure to open the input.
			out.close();
		}
	}
}
