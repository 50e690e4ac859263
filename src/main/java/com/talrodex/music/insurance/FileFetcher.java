/*
 * Streams one HTTP response into a file: it checks the status and the Content-Type, reports the
 * advertised length, then reads in listener-sized chunks, writing each and reporting the running
 * total, which lets the listener stop the transfer. Nested finally blocks close the streams,
 * delete a partial file and disconnect in every outcome.
 */
package com.talrodex.music.insurance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches one file over HTTP with progress and cancel. */
public final class FileFetcher {

	public interface FetchListener {
		/** How many bytes to read between two calls of onProgress. */
		int getBufferSize();

		/** Told the bytes fetched so far; returns true to cancel. */
		boolean onProgress(long bytes);

		/** Told the length the server gives, or 0 when it gives none, before any onProgress. */
		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * GETs the uri (following redirects) with the given Accept header into the file. A failed request or a
	 * Content-Type among the bad MIME types throws. A cancelled or failed fetch leaves no file behind.
	 */
	public static void fetch(String uri, File to, String acceptHeader, Collection<String> badMimeTypes, FetchListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			String type = connection.getContentType();
			if (type != null && badMimeTypes != null) {
				// Keeps only the media type, lowercased, so a header such as "text/HTML;
				// charset=UTF-8" is compared as "text/html".
				type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (badMimeTypes.contains(type)) throw new IOException("Unacceptable content type " + type + ": " + uri);
			}
			String length = connection.getHeaderField("Content-Length");
			listener.setTotalBytes(length == null ? 0 : Long.parseLong(length.trim()));
			// The listener's size sets how often it hears back: with 8192, a 20000-byte body
			// reports 8192, 16384 and 20000, and a body of exactly 16384 ends with a second report
			// of 16384.
			byte[] buffer = new byte[listener.getBufferSize()];
			InputStream in = connection.getInputStream();
			OutputStream out = null;
			boolean complete = false;
			try {
				out = new FileOutputStream(to);
				long bytes = 0;
				// read turns negative only once the stream reports its end, which ends this loop
				// after that last partial chunk is written.
				for (int read = 0; read >= 0; ) {
					int filled = 0;
					// Fills the whole buffer before reporting, as one read may return fewer bytes
					// than asked.
					while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
						filled += read;
					}
					out.write(buffer, 0, filled);
					bytes += filled;
					// Returning here skips complete = true, so the finally below deletes the
					// partial file.
					if (listener.onProgress(bytes)) return;
				}
				complete = true;
			} finally {
				in.close();
				if (out != null) out.close();
				if (!complete) to.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
