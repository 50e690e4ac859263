/*
 * Checks two screens that share one flow. open builds and settles a screen and keeps its
 * controller for close(), which also resets DataSource so fake tag keys do not carry into later
 * tests. playsAndShowsTrackInfo taps row 1, checks the service and the title, then fakes tags
 * under one shared key and runs the track-info lookup inline. sharedRow sets tags on row 0 and
 * returns the share intent's text.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Audio522346 and Audio522349: each plays its own list and shows track info; their auto-play gate and share texts. */
@RunWith(RobolectricTestRunner.class)
public class Audio522346And522349Test {
	private final ServiceHost host = new ServiceHost();
	private final AudioService service = (AudioService) host.service(AudioService.class.getName());
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		host.settle();
		return screen.get();
	}

	@After
	public void close() {
		for (ActivityController<? extends Activity> screen : screens) {
			// Destroys every screen without checking, which is why the recreation test clears the
			// list after destroying its first screen.
			screen.pause().stop().destroy();
		}
		DataSource.reset();
	}

	private RecyclerView list(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private void playsAndShowsTrackInfo(Activity screen, String title) {
		list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		host.settle();
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

		// Every bundled track reads the same tags here; the screen opens its track from its own asset folder.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		// With tasks running inline, the dialog exists right after settle and no polling is
		// needed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RoboMenuItem info = new RoboMenuItem(1);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		host.settle();
		TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("Band", artist.getText().toString());
		assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	private String sharedRow(Activity screen) {
		AudioItem item = ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
		item.artist = "Band";
		item.album = "Live";
		item.year = "1999";
		RoboMenuItem share = new RoboMenuItem(0);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void audio522346PlaysItsListAndShowsTrackInfo() {
		playsAndShowsTrackInfo(open(Audio522346.class, null), "E tone");
	}

	@Test
	public void audio522349PlaysItsListAndShowsTrackInfo() {
		playsAndShowsTrackInfo(open(Audio522349.class, null), "F tone");
	}

	/** An idle service plays the "AutoPlayTrack" extra on either screen. */
	@Test
	public void autoPlayStartsOnAnIdleService() {
		// Extra 2 picks the third row: G tone here, High C tone on Audio522349.
		open(Audio522346.class, new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("G tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		// Stops the service so the second screen also finds it idle.
		service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
		host.settle();
		open(Audio522349.class, new Intent().putExtra("AutoPlayTrack", 2));
		assertEquals("High C tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	/** Turned while it reads a bundled track's tags, before its list is back, the screen opens the track from its row. */
	@Test
	public void audio522346RecreatedWhileReadingTagsOpensTheTrack() {
		Activity screen = open(Audio522346.class, null);
		// Dropped tasks keep the lookup pending across the rotation.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		RoboMenuItem info = new RoboMenuItem(1);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		// What a rotation saves meanwhile: the row being read and the open progress dialog.
		Bundle state = new Bundle();
		screens.get(0).saveInstanceState(state);
		Bundle dialogs = new Bundle();
		dialogs.putIntArray("android:savedDialogIds", new int[]{3});
		dialogs.putBundle("android:dialog_3", shadowOf(screen).getDialogById(3).onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		screens.get(0).pause().stop().destroy();
		// Cleared so close() does not destroy the old screen a second time.
		screens.clear();

		// The state is passed by hand through create, restore and postCreate, and no intent is
		// given.
		screens.add(Robolectric.buildActivity(Audio522346.class).create(state).start().restoreInstanceState(state)
				.postCreate(state).resume().visible());
		host.settle();
		// No tags are faked here, so only the title of the reopened track is checked.
		assertEquals("E tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	/** A row's share text names artist, album and year in that order on both screens (Audio522339 puts the album first). */
	@Test
	public void eachScreenSharesARowInItsOwnWords() {
		assertEquals("Listening to C tone (Band, Live, 1999)", sharedRow(open(Audio522346.class, null)));
		assertEquals("Listening to D tone (Band, Live, 1999)", sharedRow(open(Audio522349.class, null)));
	}
}
