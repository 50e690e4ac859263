/*
 * Drives the audio screens' row context menus end to end. Each test opens a screen through a
 * ServiceHost, points the screen's first row at a loopback HTTP server, and chooses menu groups.
 * It then checks the cache entry, the file on disk, the player state and which groups the menu
 * offers next. AsyncTask work runs inline, and host.settle() follows each choice so that the
 * started services finish before anything is asserted. tearDown releases any stalled response,
 * destroys the screens still alive and then stops the server.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads for offline listening from the audio screens' row menus, against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJoinTest {
	/**
	 * Not final because keepsTheDownloadsAcrossRuns swaps in a fresh host and cache service to
	 * stand for a new run; player keeps the first host's instance.
	 */
	private ServiceHost host = new ServiceHost();
	private final AudioService player = (AudioService) host.service(AudioService.class.getName());
	private AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
	/**
	 * Every screen opened, so tearDown can destroy whichever a test left running.
	 */
	private final List<ActivityController<? extends AndromoActivity>> screens = new ArrayList<>();
	/**
	 * Stays at one until the test or tearDown counts it down; the /slow.mp3 handler waits on it
	 * before writing its last MiB.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String uri;

	@Before
	public void setUp() throws IOException {
		// Makes AsyncTask work run on the calling thread, so settle and the menu calls see its
		// results at once.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// Port 0 lets the system pick a free port; open builds the URI from the address actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Any path is a short track; /slow.mp3 stalls after 2 MiB until the test releases it.
		server.createContext("/", exchange -> {
			boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length must match the bytes written: 3 << 20 (3 MiB) for the slow path,
			// and 9 for "ID3 track", which is nine ASCII bytes.
			exchange.sendResponseHeaders(200, slow ? 3 << 20 : 9);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(slow ? new byte[2 << 20] : "ID3 track".getBytes());
				out.flush();
				// If the latch is not released within 10 seconds, the last MiB is never written
				// and the body ends short of its declared length.
				if (slow && release.await(10, TimeUnit.SECONDS)) {
					out.write(new byte[1 << 20]);
				}
			} catch (InterruptedException e) {
				// HttpHandler.handle may only throw IOException, so the interruption is wrapped.
				throw new IOException(e);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Released first, so a handler still stalled on /slow.mp3 can finish before the server
		// stops.
		release.countDown();
		for (ActivityController<? extends AndromoActivity> screen : screens) {
			// A test may already have destroyed its screen, and destroying twice is avoided.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		server.stop(0);
	}

	/** Opens the screen and turns its first row into a track at the path on the loopback server. */
	private AndromoActivity open(Class<? extends AndromoActivity> type, String path) {
		ActivityController<? extends AndromoActivity> screen = Robolectric.buildActivity(type).setup();
		screens.add(screen);
		// Lets the screen's startup work finish so the adapter has rows before row 0 is read.
		host.settle();
		// The row's item is changed in place, so the menus built later see a URL track; only the
		// latest screen's address is kept in uri.
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).getItem(0);
		uri = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
		item.uri = uri;
		item.type = AudioItem.TrackType.URL;
		return screen.get();
	}

	/** The first row's menu as the screen builds it. */
	private static ContextMenuBuilder menu(AndromoActivity screen) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((PlaylistAdapter.OnItemContextListener) screen).onCreateItemContextMenu(menu, 0);
		// Holds the items the screen added for row 0, in the order it added them.
		return menu;
	}

	/** The download groups (11 to 19) the first row's menu offers. */
	private static String offered(AndromoActivity screen) {
		List<Integer> groups = new ArrayList<>();
		ContextMenuBuilder menu = menu(screen);
		for (int i = 0; i < menu.size(); i++) {
			// Groups below 11 are the menu's other items and are skipped, so a screen before any
			// download gives "[11, 12]".
			if (menu.getItem(i).getGroupId() >= 11) {
				groups.add(menu.getItem(i).getGroupId());
			}
		}
		return groups.toString();
	}

	/** Chooses the first row's menu item of the group, without running what it starts. */
	private static void select(AndromoActivity screen, int group) {
		ContextMenuBuilder menu = menu(screen);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// Fails the test unless the screen reports that it handled the item.
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				return;
			}
		}
		// A group missing from the menu fails the test here rather than letting it go on silently.
		throw new AssertionError("group " + group + " not offered");
	}

	/**
	 * Selects and then settles, so the service the item started runs to completion.
	 */
	private void choose(AndromoActivity screen, int group) {
		select(screen, group);
		host.settle();
	}

	@Test
	public void downloadsATrackFromTheRowMenu() throws Exception {
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		// Groups 11 and 12 before a download; after choosing 12, the entry is pinned, the file
		// holds the 9 served bytes, the player stays stopped and the menu moves to 14, 15, 18 and
		// 19.
		assertEquals("[11, 12]", offered(screen));
		choose(screen, 12);
		assertTrue(cache.getCacheItem(uri).pinned);
		assertEquals("ID3 track", new String(Files.readAllBytes(new File(cache.getCachePath(uri)).toPath())));
		assertTrue(player.isStopped());
		assertEquals("[14, 15, 18, 19]", offered(screen));
	}

	@Test
	public void downloadAndPlayPlaysTheFileWhenTheDownloadEnds() {
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		// Choosing 11 plays the track from the local file, not by streaming, and the menu also
		// offers 16 and 17 while it plays.
		choose(screen, 11);
		assertTrue(player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
		assertEquals("[14, 15, 16, 17, 18, 19]", offered(screen));
	}

	@Test
	public void downloadAndPlayWaitsForItsListAlsoWhileTheSoundboardRuns() {
		// The soundboard service runs and the player's list is cleared, so playing proves that
		// choosing 11 set the screen's list, whose id is the screen class name.
		Robolectric.buildService(SoundboardService.class).create();
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		player.setPlaylist(null);
		choose(screen, 11);
		assertTrue(player.isPlaying());
		assertEquals(Audio520353.class.getName(), player.getPlaylist().id);
	}

	@Test
	public void cancelsARunningDownload() throws Exception {
		AndromoActivity screen = open(Audio520353.class, "/slow.mp3");
		// Selected without settling, so the download intent stays queued and is handed to the
		// FileDownloader by hand with start id 1.
		select(screen, 12);
		Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		host.service(FileDownloader.class.getName()).onStartCommand(fetch, 0, 1);
		// Polls for at most 500 × 10 ms (5 seconds), idling the main looper so state changes
		// posted there land.
		for (int i = 0; i < 500 && cache.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// While downloading, only group 13 is offered.
		assertEquals("[13]", offered(screen));
		select(screen, 13);
		// The cancel intent goes in with start id 2; the release then lets the stalled response
		// end, and settle waits for the downloader.
		host.service(FileDownloader.class.getName()).onStartCommand(
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		release.countDown();
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertFalse(new File(cache.getCachePath(uri)).exists());
		assertEquals("[11, 12]", offered(screen));
	}

	@Test
	public void playsTheCachedFileFromWhereItStoppedUntilStartedOver() {
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		choose(screen, 12);
		choose(screen, 14);
		// Group 14 plays the cached file, so the media player's data source is the cache path.
		assertEquals(DataSource.toDataSource(cache.getCachePath(uri)), shadowOf(player.adLoader.mediaPlayer).getDataSource());
		player.seekTo(400);
		// After seeking to 400 ms, choosing 17 stores that position as the entry's progress.
		choose(screen, 17);
		assertEquals(400, cache.getCacheItem(uri).progress);
		// Choosing 14 again resumes from the stored 400 ms or later.
		choose(screen, 14);
		assertTrue(player.getCurrentPosition() >= 400);
		// Choosing 18 resets progress to 0 and restarts playback before 400 ms.
		choose(screen, 18);
		assertEquals(0, cache.getCacheItem(uri).progress);
		assertTrue(player.getCurrentPosition() < 400);
	}

	@Test
	public void deletesADownload() {
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		choose(screen, 12);
		File file = new File(cache.getCachePath(uri));
		choose(screen, 19);
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(uri).pinned);
		assertEquals("[11, 12]", offered(screen));
	}

	@Test
	public void keepsTheDownloadsAcrossRuns() {
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		choose(screen, 12);
		// Ending the run: the screen is destroyed, the cache service is destroyed and settle lets
		// its saving finish before a new host and cache service are built.
		screens.remove(0).pause().stop().destroy();
		cache.onDestroy();
		host.settle();

		host = new ServiceHost();
		cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
		// A fresh screen still offers the downloaded groups, so the entry was read back.
		assertEquals("[14, 15, 18, 19]", offered(open(Audio520353.class, "/track.mp3")));
	}

	@Test
	public void eachScreenOffersAndRunsTheDownload() throws Exception {
		for (Class<? extends AndromoActivity> type : Arrays.asList(Audio520360.class, Audio522344.class, Audio522339.class,
				Audio522346.class, Audio522349.class)) {
			// Each screen gets its own path, so every loop builds a distinct URI and cache file.
			AndromoActivity screen = open(type, "/" + type.getSimpleName() + ".mp3");
			assertEquals(type.getSimpleName(), "[11, 12]", offered(screen));
			choose(screen, 12);
			assertEquals(type.getSimpleName(), "[14, 15, 18, 19]", offered(screen));
			assertTrue(new File(cache.getCachePath(uri)).exists());
		}
	}

	/** A download whose file is gone plays from its address again. */
	@Test
	public void streamsATrackWhoseFileIsGone() {
		AndromoActivity screen = open(Audio520353.class, "/track.mp3");
		choose(screen, 12);
		// Removes the file without telling the cache; choosing 14 then falls back to streaming the
		// URL.
		assertTrue(new File(cache.getCachePath(uri)).delete());
		choose(screen, 14);
		assertTrue(player.isStreaming());
		assertEquals(DataSource.toDataSource(uri), shadowOf(player.adLoader.mediaPlayer).getDataSource());
	}
}
