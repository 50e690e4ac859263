/*
 * Deletes each given path on AsyncTask's worker thread, then hands one combined result to an
 * optional callback on the main thread.
 */
package com.talrodex.music.insurance;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on the main thread whether all of them are gone. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that was not deleted but no longer exists counts as success, so a missing
			// path does not fail the batch; with no paths at all the result is true.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) callback.onComplete(success);
	}
}
