/*
 * Drives two screens that are reached from the Dashboard launcher. launch taps the launcher entry
 * whose text matches a title, builds the activity named by the intent the launcher started, and
 * keeps its controller in screens so close() can end it. Row actions are sent as fake context-menu
 * items whose group picks the action and whose item id picks the row; dialog() then polls until an
 * AlertDialog shows. Tag reads are faked by mapping each asset file descriptor to "asset@" plus
 * its start offset and registering metadata under that key, so each bundled file gets its own
 * answer.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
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

/** The Audio520360 and Audio522344 screens, each opened from the launcher on its own list of tones. */
@RunWith(RobolectricTestRunner.class)
public class Audio520360And522344Test {
	private final ServiceHost host = new ServiceHost();
	/**
	 * Playback state is asserted on this one service instance, which is looked up from host by
	 * class name.
	 */
	private final AudioService service = (AudioService) host.service(AudioService.class.getName());
	/**
	 * Every controller built here, including those a test destroys itself, so close() can end
	 * whatever is still alive.
	 */
	private final List<ActivityController<Activity>> screens = new ArrayList<>();

	@After
	public void close() {
		for (ActivityController<Activity> screen : screens) {
			// Skips the screen the recreation test already destroyed, so the same controller is
			// not driven through destroy twice.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
	}

	/** Taps the launcher's entry with this title and opens the screen it starts. */
	private Activity launch(String title) throws Exception {
		Activity launcher = Robolectric.buildActivity(Dashboard.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screens);
		// Clicks every entry whose text matches. The position is also used as the child index,
		// which holds only while the list shows from its first row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		// The launcher only records the intent it started, so the screen is built from that
		// intent's component class and gets the same extras.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		ActivityController<Activity> screen = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
		screens.add(screen);
		// Settles after setup so work the new screen started through the host has run before the
		// test uses it.
		host.settle();
		return screen.get();
	}

	/**
	 * Returns the adapter's own item, so tests can change its fields and the screen sees them
	 * without any UI step.
	 */
	private static AudioItem item(Activity screen, int row) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** Chooses an entry of a row's context menu: the group is the action, the item id the row. */
	private void choose(Activity screen, int group, int row) {
		// For example, choose(screen, 6, 1) asks for the track-info lookup on row 1, and group 4
		// asks for a share.
		RoboMenuItem entry = new RoboMenuItem(row);
		entry.setGroupId(group);
		screen.onContextItemSelected(entry);
		host.settle();
	}

	/** Lets the background lookup finish and returns the dialog it opens. */
	private Dialog dialog() throws InterruptedException {
		// Polls at most 300 times at 10 ms, about three seconds, because the lookup finishes in
		// the background. If no AlertDialog appears, it returns whatever dialog is latest and
		// leaves the failure to the caller's assertion.
		for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(10);
			host.settle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void eachScreenPlaysItsOwnTrackAndShowsItsTags() throws Exception {
		// Each case gives the launcher title, the title of row 1 on that screen, and the asset
		// path of that row whose tags are faked.
		String[][] cases = {{"Chord tones", "E tone", "Audio520360/playlist_959765_714959_520360/e_tone.wav"},
				{"Scale tones", "F tone", "Audio522344/playlist_959765_714959_522344/f_tone.wav"}};
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String[] c : cases) {
			Activity screen = launch(c[0]);
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// Without a measure and a layout the RecyclerView binds no view holders, and
			// findViewHolderForAdapterPosition would return null.
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			host.settle();
			assertTrue(service.isPlaying());
			assertEquals(c[1], service.getCurrentItem().title);
			assertEquals(c[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

			// The key is built the same way as the transform, from the start offset of this one
			// asset, so only row 1's file reports an artist. The artist is set to the launcher
			// title so each screen shows that it read its own file.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@"
					+ screen.getAssets().openFd(c[2]).getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, c[0]);
			choose(screen, 6, 1);
			Dialog info = dialog();
			assertEquals(c[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals(c[0], ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
			info.dismiss();
		}
	}

	@Test
	public void eachScreenSharesATrackWithItsArtistAlbumAndYear() throws Exception {
		for (String title : new String[]{"Chord tones", "Scale tones"}) {
			Activity screen = launch(title);
			AudioItem track = item(screen, 0);
			// The tags are set straight on the item, so on the chord screen the text becomes
			// "Listening to C tone (Band, Album, 1999)".
			track.artist = "Band";
			track.album = "Album";
			track.year = "1999";
			choose(screen, 4, 0);
			assertEquals("Listening to " + track.title + " (Band, Album, 1999)",
					shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void audio520360EndsWithAFatalErrorWhenATrackCannotBeOpened() throws Exception {
		Activity screen = launch("Chord tones");
		// Pointing row 0 at a file that does not exist makes the tag lookup fail. The error
		// dialog's positive button must then finish the screen.
		item(screen, 0).uri = "missing.wav";
		choose(screen, 6, 0);
		AlertDialog error = (AlertDialog) dialog();
		assertEquals("Unable to get the tags of C tone.",
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(screen.isFinishing());
	}

	/** Turned while it reads a bundled track's tags, the screen waits for its list again and then shows them. */
	@Test
	public void audio520360RecreatedWhileReadingTagsShowsThemOnceItsListIsBack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		Activity screen = launch("Chord tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + screen.getAssets()
				.openFd("Audio520360/playlist_959765_714959_520360/e_tone.wav").getStartOffset()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chords");
		// An executor that drops its tasks keeps the lookup from running before the rotation, and
		// the dropped task goes away with the old screen.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(screen, 6, 1);
		// What a rotation saves meanwhile: the row being read and the open progress dialog.
		ActivityController<Activity> controller = screens.get(0);
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Bundle dialogs = new Bundle();
		// These keys follow Activity's saved managed-dialog format, so the restore reopens dialog
		// id 3, the progress dialog the screen showed for the lookup.
		dialogs.putIntArray("android:savedDialogIds", new int[]{3});
		dialogs.putBundle("android:dialog_3", shadowOf(screen).getDialogById(3).onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		controller.pause().stop().destroy();

		// From here on tasks run inline, so the lookup restarted by the recreated screen finishes
		// during its own lifecycle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The lifecycle is walked by hand rather than through setup(), so that the hand-built
		// state reaches create, restore and postCreate.
		screens.add(Robolectric.buildActivity((Class<Activity>) screen.getClass(), screen.getIntent())
				.create(state).start().restoreInstanceState(state).postCreate(state).resume().visible());
		Dialog info = dialog();
		assertEquals("E tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Chords", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
	}
}
