/*
 * Exercises the long-press menu of Audio522339 against a list holding one bundled tone and one
 * stream served by a JDK HttpServer on a free loopback port. start() saves that list before
 * building the screen, so the screen loads it. The server answers every path with whatever the
 * page field holds at the time of the request, which lets each test choose the status text. pick
 * long-presses a row and clicks the menu entry with a given title; await polls a condition and
 * idles the main looper between tries; shown waits for the info dialog before reading a view. The
 * sound tests check settings values, the copied bytes and the broadcasts.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The row menu of Audio522339: track info, set as a sound, share; a stream's status page is served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio522339TrackMenuTest {
	private static final String FOLDER = "Audio522339/playlist_959765_714959_522339";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private HttpServer server;
	/**
	 * Volatile because the server's thread reads it while the test thread sets it.
	 */
	private volatile String page;
	private String streamUrl;
	private ActivityController<Audio522339> controller;

	@Before
	public void start() throws Exception {
		// Port 0 asks for any free port; a backlog of 0 leaves the queue length to the system.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The port is read from the bound address because port 0 was requested.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
		// The list the screen loads: a bundled track and a live stream.
		new Playlist.PlaylistFile(new Playlist.PlaylistExpander(Audio522339.class.getName(), FOLDER)
				.expand(new String[]{"low_tone.wav", streamUrl}, new String[]{"Low tone", "Radio"},
						new String[]{"A tone.", "A station."}, new String[]{"asset", "stream"}).build())
				.save(app, "Audio522339_playlist.json");
		// Reports external storage as mounted before the screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(Audio522339.class).setup();
		host.settle();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		server.stop(0);
	}

	/** Long-presses a row and picks the menu item with that title. */
	private Audio522339 pick(int row, String title) {
		Audio522339 screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// The row menu is a platform AlertDialog whose list shows the entry titles. The click
		// passes only position and id, so no view is needed.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
			}
		}
		host.settle();
		return screen;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Gives the condition about three seconds; the final assert fails the test if it never
		// came true.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** The text of a view of the track-info dialog, once it shows. */
	private String shown(int id) throws Exception {
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Copies one byte at a time until read() returns -1 at end of stream, and the stream
			// is closed by the try block.
			for (int b; (b = stream.read()) != -1; ) {
				bytes.write(b);
			}
			return bytes.toByteArray();
		}
	}

	@Test
	public void trackInfoShowsABundledTracksTags() throws Exception {
		// toDataSource below goes through this transform, so the key becomes "asset@" plus this
		// asset's offset. The screen opening the same asset reaches the same key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/low_tone.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Closed once the key is built; only the offset is needed for the key.
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		pick(0, "Track info");
		assertEquals("Tone Band", shown(R.id.artist_text));
		assertEquals("Tones", shown(R.id.album_text));
		assertEquals("2024", shown(R.id.year_text));
		assertEquals("A tone.", shown(R.id.description_text));
	}

	@Test
	public void trackInfoShowsAStreamsStatus() throws Exception {
		// The fields map to the expected text: 3 listeners, 1 for online, peak 9, maximum 100, 2
		// unique, bitrate 128, and then the song title.
		page = "<html><body>3,1,9,100,2,128,Some Song</body></html>";
		pick(1, "Track info");
		assertEquals("Radio\n\nSome Song", shown(R.id.title_text));
		assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				shown(R.id.shoutcast_text));
	}

	@Test
	public void aStatusPageOfflineOrUnparsable() throws Exception {
		// With 0 in the second field the status reads as offline.
		page = "<html><body>0,0,9,100,0,0,</body></html>";
		Audio522339 screen = pick(1, "Track info");
		assertTrue(shown(R.id.shoutcast_text).startsWith("Offline"));
		ShadowDialog.getLatestDialog().dismiss();
		// A page with no comma fields gives a toast instead of the info dialog, and the screen
		// keeps the stream's URL in lastBadHtml.
		page = "<html><body>Not a status page</body></html>";
		pick(1, "Track info");
		await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(streamUrl, screen.lastBadHtml);
	}

	@Test
	public void setsTheTrackAsEachDefaultSound() throws Exception {
		List<String> results = new ArrayList<>();
		// Collects each RINGTONE_SET broadcast, and exactly one is expected for each of the three
		// sounds.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, new IntentFilter("com.talrodex.music.insurance.SetRingtoneService.RINGTONE_SET"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The first request goes through the system's write-settings screen.
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// With write-settings refused, the first request has to send the user to the system's
		// write-settings screen, and nothing may be written yet.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		Audio522339 screen = pick(0, "Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Writing is allowed before the result comes back, so the screen can finish the pending
		// ringtone request.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
		host.settle();
		String[][] sounds = {{"Set as ringtone", Settings.System.RINGTONE}, {"Set as notification sound",
				Settings.System.NOTIFICATION_SOUND}, {"Set as alarm sound", Settings.System.ALARM_ALERT}};
		for (String[] sound : sounds) {
			// The ringtone was already set by the result above; the other two are picked directly
			// now that writing is allowed.
			if (sound != sounds[0]) {
				pick(0, sound[0]);
			}
			// Each setting holds a URI to a copy of the track, which must match the bundled asset
			// byte for byte.
			Uri copy = Uri.parse(Settings.System.getString(app.getContentResolver(), sound[1]));
			assertArrayEquals(read(app.getAssets().open(FOLDER + "/low_tone.wav")),
					read(app.getContentResolver().openInputStream(copy)));
		}
		assertEquals(3, results.size());
	}

	@Test
	public void aLiveStreamIsRefusedAsARingtone() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 1 is the stream.
		pick(1, "Set as ringtone");
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void aDeniedStoragePermissionSetsNoSound() {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio522339 screen = pick(0, "Set as alarm sound");
		// The screen asks for storage with request code 3, and the same code is used to feed back
		// the denial.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		host.settle();
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	@Test
	public void sharesTheTrackWithItsAddress() {
		Audio522339 screen = pick(1, "Share");
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Radio " + streamUrl, sent.getStringExtra(Intent.EXTRA_TEXT));
		// For a stream the text carries the URL, and no file is attached.
		assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
	}
}
