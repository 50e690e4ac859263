/*
 * Robolectric tests for playlist navigation under the repeat and shuffle modes, for saving and
 * reloading a playlist as a JSON file, and for the status the playlist manager service reports
 * after a load. The private load helper starts the manager with a file name and a maximum age,
 * calls settle on a ServiceHost, and then reads the status back. Some tests share the file name
 * "Audio522339_playlist.json" in app storage. The missing-file test expects NOT_FOUND, so it
 * relies on each test starting without that file.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The rules the audio jobs rest on: moving through a playlist, its JSON file and the manager's load. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds three tracks from parallel arrays, one entry per track. The last array sets the
	 * types, so index 2 is the stream type that is checked after the reload.
	 */
	private static Playlist tones() {
		return new Playlist.PlaylistExpander("tones", "folder").expand(new String[]{"a", "b", "c"},
				new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "url", "stream"}).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = tones();
		// The list starts on its last track in the default repeat mode. A manual next returns
		// false and the index stays at 2.
		list.setCurrentIndex(2);
		assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		// ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		// ONE_TRACK keeps an automatic advance on track 0, and previous from 0 fails. A manual
		// next still moves to track 1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(0);
		list.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, list.getCurrentIndex());
		assertFalse(list.previous());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void shuffledListVisitsEachTrackOnceAndGoesBackTheSameWay() {
		Playlist list = tones();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Three manual next calls all succeed and land on three distinct indices. So the first
		// call moves onto the first shuffled track rather than skipping it.
		list.shuffle();
		Set<Integer> seen = new HashSet<>();
		int[] order = new int[3];
		for (int i = 0; i < 3; i++) {
			assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
			order[i] = list.getCurrentIndex();
			seen.add(order[i]);
		}
		assertEquals(3, seen.size());
		// Without repeat, an automatic next past the last shuffled track fails. Previous then
		// steps back through the shuffled order to the second track visited.
		assertFalse(list.next(Playlist.AdvanceReason.AUTOMATIC));
		assertTrue(list.previous());
		assertEquals(order[1], list.getCurrentIndex());
	}

	@Test
	public void fileKeepsThePlaylistAndTheManagerRefusesAStaleOne() throws Exception {
		Playlist list = tones();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffle();
		list.setCurrentIndex(1);
		// Saves the list, then loads it into a new PlaylistFile and rebuilds it, so the checks
		// below compare the round trip against the original.
		new Playlist.PlaylistFile(list).save(context, "Audio522339_playlist.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "Audio522339_playlist.json");
		Playlist copy = file.getPlaylist(context);
		assertTrue(copy.isSameAs(list) && copy.sharesShuffleOrder(list));
		assertEquals("folder", copy.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
		assertEquals(1, copy.getCurrentIndex());
		assertEquals(AudioItem.TrackType.STREAM, copy.getItem(2).type);
		// A one-day limit treats the file just written as FRESH. After a 5 ms sleep, the same file
		// is older than the 1 ms limit and reads as STALE.
		assertEquals(PlaylistStatus.FRESH, load(86400000L));
		Thread.sleep(5);
		assertEquals(PlaylistStatus.STALE, load(1L));
	}

	@Test
	public void managerReportsAMissingOrBrokenFile() throws Exception {
		assertEquals(PlaylistStatus.NOT_FOUND, load(0L));
		try (FileOutputStream out = context.openFileOutput("Audio522339_playlist.json", Context.MODE_PRIVATE)) {
			out.write("{not a playlist".getBytes("UTF-8"));
		}
		// Malformed JSON yields ERROR_LOADING, which is a different status from NOT_FOUND for a
		// missing file.
		assertEquals(PlaylistStatus.ERROR_LOADING, load(0L));
	}

	@Test
	public void cancelLeavesASaveQueuedBehindItToBeWritten() {
		ServiceController<Audio522344_PlaylistManager> manager = Robolectric.buildService(Audio522344_PlaylistManager.class).create();
		Audio522344_PlaylistManager.setCurrentPlaylist(tones());
		// Pausing the worker looper read from mServiceLooper queues the save and the cancel
		// without handling them.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		shadowOf(worker).pause();
		manager.withIntent(new Intent(Audio522344_PlaylistManager.ACTION_SAVE)
				.putExtra(Audio522344_PlaylistManager.EXTRA_FILENAME, "Audio522344_playlist.json")).startCommand(0, 1);
		manager.withIntent(new Intent(Audio522344_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
		// If the cancel makes the service stop itself, it is destroyed and its queued save is
		// dropped, so the file check fails. Otherwise the looper runs both commands and the save
		// must still write the file.
		if (shadowOf(manager.get()).isStoppedBySelf()) {
			manager.destroy(); // as the system does with a service that stops itself, dropping its queue
		} else {
			shadowOf(worker).unPause();
			shadowOf(worker).idle();
		}
		assertTrue(context.getFileStreamPath("Audio522344_playlist.json").exists());
	}

	private PlaylistStatus load(long maxAge) {
		ServiceHost host = new ServiceHost();
		context.startService(new Intent("com.talrodex.music.insurance.Audio522339.PlaylistManager.action.LOAD", null,
				context, Audio522339_PlaylistManager.class)
				.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", "Audio522339_playlist.json")
				.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
		// settle is called before readStatus so that the status read is the one this load
		// produced.
		host.settle();
		return Audio522339_PlaylistManager.readStatus((android.content.ContextWrapper) context);
	}
}
