/*
 * doInBackground fetches and parses the page, storing the kind of failure in the error field
 * whenever it returns null, and onPostExecute reports on the main thread. url and error are
 * written in the background and read in onPostExecute, which AsyncTask runs after doInBackground
 * has finished.
 */
package com.talrodex.music.insurance;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the status of a live stream's Shoutcast server in the background: the server's "/7.html" page, whose
 * body is one line "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Input: the stream's address. On the main thread the listener gets onError (on a failure) and then onResult, with
 * {@link TrackInfo#empty()} after a failure.
 */
public final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements AsyncCallback {

	/** The answer was no status line: the address is no Shoutcast server. Callers remember the address. */
	public static final int ERROR_UNPARSABLE = -1;
	/** The server could not be reached or read; this may pass, so callers try again. */
	public static final int ERROR_NETWORK = -2;
	/** The address is not a web address, or its server has no status page. Callers remember the address. */
	public static final int ERROR_NO_STATUS_PAGE = -3;

	private static final int TIMEOUT_MS = 15000;

	public interface ResultListener {
		void onResult(TrackInfo trackInfo);

		/** url is the stream address the task was given; code is one of the ERROR_ constants. */
		void onError(String url, int code);
	}

	private ResultListener listener;
	private String url;
	/**
	 * Set only on paths that return null, so it is read only when the result is null.
	 */
	private int error;

	public RemoteInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	/** Only the first address is read. */
	@Override
	protected TrackInfo doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// A Shoutcast server sends a client that is not a browser the stream instead of the page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				// Any status other than 200 means there is no status page rather than a network
				// fault.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_NO_STATUS_PAGE;
					return null;
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (MalformedURLException e) {
			error = ERROR_NO_STATUS_PAGE;
			return null;
		} catch (IOException e) {
			error = ERROR_NETWORK;
			return null;
		}
		TrackInfo info = parse(page);
		if (info == null) {
			error = ERROR_UNPARSABLE;
		}
		return info;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			// Decoding only after all bytes are in keeps a multibyte character that was split
			// across two reads whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status line of a page, or null when the page holds none. */
	private static TrackInfo parse(String page) {
		// The markup is dropped and entities in the song title decoded; a title may hold commas.
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			// The status field, index 1, becomes online; current listeners come from 0, peak 2,
			// max 3, unique 4 and bitrate 5.
			return new TrackInfo(number(fields[1]), number(fields[0]), number(fields[4]), number(fields[2]),
					number(fields[3]), number(fields[5]), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int number(String field) {
		// Trimming allows spaces around the commas; any other non-number ends in ERROR_UNPARSABLE.
		return Integer.parseInt(field.trim());
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener means the task no longer holds a reference to it.
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (isCancelled() || listener == null) {
			return;
		}
		if (info == null) {
			listener.onError(url, error);
			// onResult still follows, with the shared empty value, so the listener always gets
			// exactly one result.
			info = TrackInfo.empty();
		}
		listener.onResult(info);
	}
}
