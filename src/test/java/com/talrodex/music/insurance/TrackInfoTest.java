/*
 * Tests RemoteInfoTask against a JDK HttpServer bound to a free loopback port, which serves
 * whatever page currently holds and records the requested path. It also tests MetadataTask and
 * LocalTrackLoader, which read tags planted in ShadowMediaMetadataRetriever under a data source
 * key. The helper run waits for a task's result and then idles the main looper, so that the task's
 * callbacks have run before any assertion. page and requested are volatile because the server's
 * handler thread reads and writes them while the test thread sets them.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Track info: a stream's status page over HTTP on loopback, and a file's tags under the metadata shadow. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	/**
	 * A null page makes the handler answer 404 with no body.
	 */
	private volatile String page;
	private volatile String requested;
	/**
	 * Collects callbacks in order: TrackInfo results, and errors as "url code" strings. status()
	 * clears it before each request.
	 */
	private final List<Object> events = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requested = exchange.getRequestURI().getPath();
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			// For HttpServer, -1 means no body at all, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private <R> R run(AsyncTask<?, ?, R> task) throws Exception {
		// get() blocks only until the background work is done; the result callback is posted to
		// the main looper, and the idle is what delivers it.
		R result = task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private TrackInfo status(String statusPage, String url) throws Exception {
		page = statusPage;
		events.clear();
		RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
			@Override
			public void onResult(TrackInfo trackInfo) {
				events.add(trackInfo);
			}

			@Override
			public void onError(String url, int code) {
				events.add(url + " " + code);
			}
		});
		task.execute(url);
		run(task);
		// In the error cases the tests expect the error string first, at index 0, followed by the
		// shared empty TrackInfo, so the last event is always the TrackInfo.
		return (TrackInfo) events.get(events.size() - 1);
	}

	@Test
	public void streamStatus() throws Exception {
		// The stream's path is "/;stream.mp3", but the request is expected at "/7.html" on the
		// same host and port.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// Read against the assertions, the fields are current 3, online 1, peak 9, max 100, unique
		// 2 and bitrate 128. Everything after the sixth comma is the title, so "Band, The" keeps
		// its comma, and &amp; comes back as &.
		TrackInfo info = status("<html><body>3,1,9,100,2,128,Band, The &amp; Co - Song</body></html>", url);
		assertEquals("/7.html", requested);
		assertEquals(1, events.size());
		assertEquals(1, info.online);
		assertEquals(3, info.currentListeners);
		assertEquals(9, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band, The & Co - Song", info.getSongTitle());

		// An empty seventh field gives an empty title, not null.
		info = status("<html><body>0,0,9,100,0,0,</body></html>", url);
		assertEquals(1, events.size());
		assertEquals(0, info.online);
		assertEquals("", info.getSongTitle());

		// Text without the comma fields reports ERROR_UNPARSABLE and yields the same shared empty
		// instance; a 404 reports ERROR_NO_STATUS_PAGE.
		assertSame(TrackInfo.empty(), status("<html><body>No status here</body></html>", url));
		assertEquals(url + " " + RemoteInfoTask.ERROR_UNPARSABLE, events.get(0));
		assertSame(TrackInfo.empty(), status(null, url));
		assertEquals(url + " " + RemoteInfoTask.ERROR_NO_STATUS_PAGE, events.get(0));
	}

	@Test
	public void fileTags() throws Exception {
		// A descriptor of a slice of a file, as getAssets().openFd gives for a bundled track.
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// The tag is registered under the descriptor with offset 16 and length 64, so it is found
		// only if the task hands the retriever that same slice.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 64);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
				afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		List<Metadata> read = new ArrayList<>();
		MetadataTask assetTask = new MetadataTask(read::add);
		assetTask.execute(afd);
		run(assetTask);
		assertEquals("Artist", read.get(0).artist);

		// Port 1 is never contacted; the shadow answers by the URL together with an empty header
		// map.
		String url = "http://127.0.0.1:1/track.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		LocalTrackLoader loader = new LocalTrackLoader(read::add);
		loader.execute(url);
		run(loader);
		// This source has no ARTIST tag, so the expected artist comes from the ALBUMARTIST tag.
		assertEquals("Band", read.get(1).artist);
		assertEquals("Album", read.get(1).album);
		assertEquals("1999", read.get(1).year);
	}
}
