/*
 * Runs one tag read on a background thread: it points a MediaMetadataRetriever at the given path
 * or URL, reads the tags through MetadataTask and always releases the retriever, then on the main
 * thread passes the result to the listener unless the task was cancelled.
 */
package com.talrodex.music.insurance;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track at a web address or in a local file in the background, and reports them as
 * {@link MetadataTask} does: {@link Metadata#empty()} when they cannot be read.
 */
public final class LocalTrackLoader extends AsyncTask<String, Void, Metadata> implements AsyncCallback {
	private MetadataListener callback;

	public LocalTrackLoader(MetadataListener callback) {
		this.callback = callback;
	}

	/** Only the first uri is read. */
	@Override
	protected Metadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return MetadataTask.readMetadata(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Any runtime failure, such as an unreadable source, turns into the empty result
			// instead of ending the worker with an exception.
			return Metadata.empty();
		} finally {
			MetadataTask.release(retriever);
		}
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener on cancel means no result reaches a screen that gave up waiting.
		callback = null;
	}

	@Override
	protected void onPostExecute(Metadata metadata) {
		if (!isCancelled() && callback != null) {
			callback.onMetadataLoaded(metadata);
		}
	}
}
