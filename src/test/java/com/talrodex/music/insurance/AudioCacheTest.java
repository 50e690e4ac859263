/*
 * Exercises AudioCacheService directly through Robolectric service controllers. DOWNLOAD intents
 * are built as the screens send them. The FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater intent services are started from the intents the app queued, in order. Their
 * worker loopers are idled by hand, and then the main looper is idled to deliver local broadcasts.
 * A loopback server serves a short track, an HTML page and a stalling 3 MiB body, and a receiver
 * records each broadcast action without its package prefix.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads for offline listening through AudioCacheService, against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Prefix of the action and extra names; the receiver strips it, so entries read like
	 * "AudioCache.broadcast.DOWNLOADED".
	 */
	private static final String P = "com.talrodex.music.insurance.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions in the order received, compared as the list's string form.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * Kept for its extras in refusesAnHtmlPage.
	 */
	private Intent lastBroadcast;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction().substring(P.length()));
			lastBroadcast = intent;
		}
	};
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * Accept header of the latest request, written on the server's thread.
	 */
	private String accept;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve("/track.mp3", "audio/mpeg", "ID3 track", 0);
		serve("/page.mp3", "text/html; charset=utf-8", "<html></html>", 0);
		// Empty text with size 3 << 20 makes the stalling body.
		serve("/slow.mp3", "audio/mpeg", "", 3 << 20);
		server.start();
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(P + "AudioCache.broadcast.DELETED");
		filter.addAction(P + "AudioCache.broadcast.ERROR");
		// An intent's categories must all appear in the filter, so this lets broadcasts carrying
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The static cacheMaps outlives each service instance; clearing it keeps one test's
		// registered caches out of the next.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
	}

	/** Serves the text, or a body of the given size that stalls after 2 MiB until the test releases it. */
	private void serve(String path, String type, String text, int size) {
		server.createContext(path, exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			// Uses size when given, else the text's length, which equals its byte count for the
			// ASCII texts served here.
			exchange.sendResponseHeaders(200, size > 0 ? size : text.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(text.getBytes());
				if (size > 0) {
					out.write(new byte[2 << 20]);
					out.flush();
					// The await result is ignored, so after 10 seconds the rest is written anyway.
					release.await(10, TimeUnit.SECONDS);
					// For size 3 << 20 this writes 1 MiB more; the text is empty there, so the
					// body totals exactly size bytes.
					out.write(new byte[size - (2 << 20)]);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	private String url(String path) {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	/** The DOWNLOAD action as the screens send it. */
	private void download(String uri, PendingIntent autoplay) {
		// AUTOPLAY is true only when a PendingIntent is given; the command uses start id 1.
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", autoplay != null).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
	}

	/** Starts the service that the app asked for first, as the system would. */
	private <T extends Service> ServiceController<T> startNext(Class<T> type) {
		// Takes the oldest start request not yet consumed; the class check catches a change in the
		// order in which services are started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Lets an IntentService finish what it was given, then delivers its broadcasts. */
	private void finish(ServiceController<? extends IntentService> started) {
		// The IntentService's private worker looper, read by reflection; idling it runs the queued
		// intents, and idling the main looper then delivers what they posted there, such as local
		// broadcasts.
		Looper worker = ReflectionHelpers.getField(started.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void run(Class<? extends IntentService> type) {
		finish(startNext(type));
	}

	private CacheItem.CacheState state(String uri) {
		// Looked up in whichever cache the service has switched to.
		return service.getCacheItem(uri).state;
	}

	@Test
	public void downloadsATrackAndPlaysItWhenDone() throws Exception {
		String uri = url("/track.mp3");
		Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
		// An immutable PendingIntent for AudioService PLAY; once the file is saved it is sent, so
		// PLAY is the next started service.
		download(uri, PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
		// The download runs in the foreground under the download notification, which is removed
		// when it ends.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		run(FileDownloader.class);
		assertEquals("audio/*", accept);
		assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
		assertTrue(service.getCacheItem(uri).pinned);
		assertEquals("ID3 track", new String(Files.readAllBytes(new File(service.getCachePath(uri)).toPath())));
		assertEquals("[AudioCache.broadcast.DOWNLOADED]", broadcasts.toString());
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelsARunningDownloadAfterShowingItsProgress() throws Exception {
		String uri = url("/slow.mp3");
		download(uri, null);
		ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = null;
		// Polls for at most 5 seconds until the notification shows progress above zero; the server
		// stalls after 2 MiB, so it then reads 2 << 20 of 3 << 20.
		for (int i = 0; i < 500 && (progress == null || progress.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
		}
		assertEquals(2 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(3 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		File partial = new File(service.getCachePath(uri));
		assertTrue(partial.exists());
		// Queues a cancel intent for the downloader, delivered here with start id 2 before the
		// stalled response is released.
		service.cancelDownload(uri);
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		finish(downloader);
		assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
		assertFalse(partial.exists());
		// A cancelled download sends no broadcast at all.
		assertEquals("[]", broadcasts.toString());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesADownload() throws Exception {
		String uri = url("/track.mp3");
		download(uri, null);
		run(FileDownloader.class);
		File file = new File(service.getCachePath(uri));
		// Set only now, so the AsyncTask behind DELETE runs inline while the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.getCacheItem(uri).pinned);
		assertEquals(CacheItem.CacheState.READY, state(uri));
		// Index 1, because index 0 is the earlier DOWNLOADED broadcast.
		assertEquals("AudioCache.broadcast.DELETED", broadcasts.get(1));
	}

	@Test
	public void savesAndLoadsTheCacheAcrossRuns() {
		String uri = url("/track.mp3");
		service.switchCache("audio_cache.dat");
		run(AudioCacheLoader.class);
		// Loading this name before anything was saved broadcasts ERROR.
		assertEquals("[AudioCache.broadcast.ERROR]", broadcasts.toString());
		service.setPinned(uri, true);
		service.setProgress(uri, 42000);
		// Destroying the service leaves an AudioCacheSaver start request, which is run next.
		controller.destroy();
		run(AudioCacheSaver.class);

		AudioCacheService.registerCache("audio_cache.dat", null);
		// A new service instance loaded from the same file shows the pin and the 42000 progress
		// the first one set.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.switchCache("audio_cache.dat");
		run(AudioCacheLoader.class);
		assertTrue(service.getCacheItem(uri).pinned);
		assertEquals(42000, service.getCacheItem(uri).progress);
	}

	@Test
	public void recordsADownloadInTheCacheItWasStartedFrom() throws Exception {
		String uri = url("/track.mp3");
		service.switchCache("Audio520353_cache.dat");
		run(AudioCacheLoader.class);
		download(uri, null);
		// The downloader is started but not finished, so the cache is switched and saved and the
		// other one loaded while the download is still pending.
		ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
		service.switchCache("audio_cache.dat");
		run(AudioCacheSaver.class);
		run(AudioCacheLoader.class);
		finish(downloader);
		// The updater records the result in the cache the download began from, not in the current
		// one.
		run(AudioCacheUpdater.class);
		assertFalse(service.containsEntry(uri));
		assertTrue(shadowOf(service).isForegroundStopped());
		// Reads the first cache file straight from disk to check the entry written there.
		AudioCacheMap other = AudioCacheLoader.read(app, "Audio520353_cache.dat");
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(uri));
		assertTrue(new File(other.getCachePath(uri)).exists());
		assertEquals("AudioCache.broadcast.DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void refusesAnHtmlPage() {
		String uri = url("/page.mp3");
		download(uri, null);
		run(FileDownloader.class);
		// A text/html answer is refused: the entry is marked ERROR, no file is kept and the ERROR
		// broadcast names the URI and the content type.
		assertEquals(CacheItem.CacheState.ERROR, state(uri));
		assertFalse(new File(service.getCachePath(uri)).exists());
		assertEquals(uri, lastBroadcast.getStringExtra(P + "extra.FILE"));
		assertTrue(lastBroadcast.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void fetchesAgainACachedFileThatIsGone() {
		String uri = url("/track.mp3");
		download(uri, null);
		run(FileDownloader.class);
		// The file is removed behind the cache's back, then deleteCache succeeds and unpins the
		// entry, so the next DOWNLOAD fetches the file again.
		assertTrue(new File(service.getCachePath(uri)).delete());
		assertTrue(service.deleteCache(uri));
		assertFalse(service.getCacheItem(uri).pinned);
		download(uri, null);
		run(FileDownloader.class);
		assertEquals(CacheItem.CacheState.DOWNLOADED, state(uri));
		assertTrue(new File(service.getCachePath(uri)).exists());
	}
}
