/*
 * Drives Audio522339 end to end. open builds the screen, with or without an intent, records its
 * controller for close() and settles the host; play lays out the list and taps a row; tap clicks a
 * control and settles. Assertions read the host's AudioService and the screen's views, so each
 * step settles before its check. Timed behaviour (the blinking time label, a track's end,
 * rewinding) is moved on by idling the main looper for fixed spans, which rests on each tone
 * lasting about one second, as the "0:01" total shows. Some tests first write the playlist file or
 * read the repeat preference the screen keeps.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Audio522339 screen's jobs, from the screen through the playlist manager and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class Audio522339Test {
	private final ServiceHost host = new ServiceHost();
	/**
	 * Every check of play, pause and the current track reads this instance, the one the host hands
	 * out for AudioService.
	 */
	private final AudioService service = (AudioService) host.service(AudioService.class.getName());

	private final List<ActivityController<Audio522339>> screens = new ArrayList<>();

	private ActivityController<Audio522339> open(Intent intent) {
		ActivityController<Audio522339> screen = Robolectric.buildActivity(Audio522339.class, intent).setup();
		screens.add(screen);
		host.settle();
		return screen;
	}

	/** Closes the screens, whose receivers would otherwise stay with the process-wide broadcast manager. */
	@After
	public void close() {
		for (ActivityController<Audio522339> screen : screens) {
			// Skips screens a test already destroyed itself, such as the first screen in the
			// reopening test.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
	}

	private void tap(Audio522339 screen, int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private static String text(Audio522339 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void play(Audio522339 screen, int row) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Lays out 480x800 so that view holders exist for the rows the tests tap.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.settle();
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		Audio522339 screen = open(null).get();
		// The bundled list has three rows, Low tone, Middle tone and High tone, in that order, as
		// the skip and repeat checks show.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		play(screen, 1);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", service.getCurrentItem().title);
		assertEquals("Middle tone", text(screen, R.id.track_title));
	}

	@Test
	public void aTrackThatCannotBePlayedSaysSo() throws Exception {
		// Writes a one-track list to the file the screen loads, before the screen opens. The
		// arrays are file names, titles, descriptions and kinds, so "Lost tone" points at an asset
		// that does not exist.
		new Playlist.PlaylistFile(new Playlist.PlaylistExpander(Audio522339.class.getName(), "Audio522339/playlist_959765_714959_522339")
				.expand(new String[]{"missing.wav"}, new String[]{"Lost tone"}, new String[]{""}, new String[]{"asset"}).build())
				.save(RuntimeEnvironment.getApplication(), "Audio522339_playlist.json");
		Audio522339 screen = open(null).get();
		play(screen, 0);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Lost tone", text(screen, R.id.track_title));
	}

	@Test
	public void controlsPauseSkipAndShowTheTime() {
		Audio522339 screen = open(null).get();
		play(screen, 0);
		// The seek bar's maximum is 1000 while the total reads "0:01".
		assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:01", text(screen, R.id.time_total));
		tap(screen, R.id.pause);
		assertTrue(service.isPaused());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		// While paused, 500 ms of looper time toggles the current-time label, so the test checks
		// only that its visibility changed, not which way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());
		tap(screen, R.id.play);
		assertTrue(service.isPlaying());
		tap(screen, R.id.next);
		assertEquals("Middle tone", service.getCurrentItem().title);
		tap(screen, R.id.prev);
		assertEquals("Low tone", service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatAreKeptAndATracksEndFollowsThem() {
		Audio522339 screen = open(null).get();
		// One tap on the indicator moves repeat to ONE_TRACK, which is stored under the
		// preferences name and key read below.
		tap(screen, R.id.indicator_repeat);
		assertEquals("ONE_TRACK", screen.getSharedPreferences("com.talrodex.music.insurance.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		play(screen, 2);
		// 1100 ms runs past the end of the one-second High tone. With repeat set to one track,
		// High tone stays current.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		host.settle();
		assertEquals("High tone", service.getCurrentItem().title);
		// With repeat all, the end of the last row wraps to the first, so High tone is followed by
		// Low tone.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		host.settle();
		assertEquals("Low tone", service.getCurrentItem().title);
		tap(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void optionsMenuSharesStopsAndRefreshes() {
		Audio522339 screen = open(null).get();
		play(screen, 1);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Middle tone",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
		assertTrue(service.isStopped());
		// Kept so the test can show that refresh replaced the service's list with a new one of the
		// same three tracks and marked it SAVED.
		Playlist before = Audio522339_PlaylistManager.getSharedPlaylist();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio522339_PlaylistManager.readStatus(screen));
		assertNotEquals(before, service.getPlaylist());
		assertEquals(3, service.getPlaylist().size());
	}

	@Test
	public void listAndPositionSurviveReopeningAndAutoPlayPlaysItsTrack() {
		ActivityController<Audio522339> first = open(null);
		play(first.get(), 2);
		tap(first.get(), R.id.pause);
		// Ending the first screen while paused on row 2 must leave the list and index 2 for the
		// next screen to restore.
		first.pause().stop().destroy();
		host.settle();
		open(null);
		assertEquals(PlaylistStatus.SAVED, Audio522339_PlaylistManager.readStatus(first.get()));
		assertEquals(2, Audio522339_PlaylistManager.getSharedPlaylist().getCurrentIndex());
		// Stops the service so it is idle, because the "AutoPlayTrack" extra is only followed
		// then. Extra 1 picks row 1, Middle tone.
		service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertEquals("Middle tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardPlaysPausesSkipsRewindsAndStops() {
		// Built directly and given its list in code, so it does not depend on the host or on any
		// playlist file.
		SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
		board.setPlaylist(new Playlist.PlaylistExpander("board", "Audio522339/playlist_959765_714959_522339")
				.expand(new String[]{"low_tone.wav", "high_tone.wav"}, new String[]{"Low", "High"}, new String[0],
						new String[]{"asset", "asset"}).build());
		String action = "com.talrodex.music.insurance.soundboard.action.";
		board.onStartCommand(new Intent(action + "PLAY").putExtra("com.talrodex.music.insurance.extra.TRACK_INDEX", 0), 0, 0);
		host.settle();
		assertTrue(board.isPlaying());
		board.onStartCommand(new Intent(action + "PAUSE"), 0, 0);
		assertTrue(board.isPaused());
		board.onStartCommand(new Intent(action + "SKIP"), 0, 0);
		host.settle();
		assertEquals("High", board.getCurrentItem().title);
		// Lets 300 ms of playback pass so the position is past zero before REWIND brings it back
		// to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		board.onStartCommand(new Intent(action + "REWIND"), 0, 0);
		host.settle();
		assertEquals(0, board.getCurrentPosition());
		board.onStartCommand(new Intent(action + "STOP"), 0, 0);
		assertTrue(board.isStopped());
	}
}
