/*
 * Each test opens the screen through open(), which sets the activity up, lets the service host
 * settle and lays out the list so its rows exist. close() then tears the activity down. The tests
 * drive the screen as a user would, by tapping rows and passing context items built by rowMenu.
 * They then check the AudioService taken from the same host, the dialogs shown and the intents
 * started.
 */
package com.talrodex.music.insurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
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
import org.robolectric.shadows.util.DataSource;

/** The Audio520353 screen on its own list, through the playlist manager and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class Audio520353Test {
	private final ServiceHost host = new ServiceHost();
	/**
	 * The tests read playback state from this instance.
	 */
	private final AudioService service = (AudioService) host.service(AudioService.class.getName());
	private ActivityController<Audio520353> controller;

	private Audio520353 open() {
		controller = Robolectric.buildActivity(Audio520353.class).setup();
		host.settle();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// A RecyclerView creates view holders only during layout, so the list is measured and laid
		// out at a fixed size before tests look up rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return controller.get();
	}

	@After
	public void close() {
		// Null when a test failed before open(), and then there is nothing to tear down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Builds an item the way a row's context menu would carry it: the row index as id, with the
	 * given group.
	 */
	private static RoboMenuItem rowMenu(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void playsATrackOfItsListAndShowsItsTags() throws Exception {
		Audio520353 screen = open();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		// The tap on row 1 goes through RowHolder.onClick to the screen's item listener.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.settle();
		assertTrue(service.isPlaying());
		assertEquals("High bell", service.getCurrentItem().title);
		assertEquals("High bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

		// The bundled track's descriptor is read for its tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Carillon");
		ShadowMediaMetadataRetriever.addMetadata("bundled track", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		screen.onContextItemSelected(rowMenu(6, 1));
		((AsyncTask<?, ?, ?>) screen.pendingTask).get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("High bell", text(info, R.id.title_text));
		assertEquals("Carillon", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals("A one-second tone at 740 Hz.", text(info, R.id.description_text));
	}

	/** This screen names a track's artist, album and year in that order; empty ones are left out. */
	@Test
	public void sharedTrackTextNamesArtistThenYear() {
		Audio520353 screen = open();
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
				.getAdapter()).getItem(0);
		// Changed in place on the adapter's item; no album is set, so the shared text leaves it
		// out.
		item.artist = "Carillon";
		item.year = "1999";
		screen.onContextItemSelected(rowMenu(4, 0));
		assertEquals("Listening to Low bell (Carillon, 1999)",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** This screen's manager expands a list by adding the resource tracks after the ones it holds. */
	@Test
	public void expandingKeepsTheListsTracksAhead() {
		// Seeds the manager's shared list with id "own" and one track titled "Kept" before the
		// expand request.
		Audio520353_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistExpander("own", "Audio520353/playlist_959765_714959_520353")
				.expand(new String[]{"bell_740hz.wav"}, new String[]{"Kept"}, new String[]{""}, new String[]{"asset"}).build());
		String extra = "com.talrodex.music.insurance.PlaylistManager.extra.";
		// The command goes straight to the service, with resource ids for the files, titles,
		// descriptions and types.
		host.service(Audio520353_PlaylistManager.class.getName()).onStartCommand(
				new Intent("com.talrodex.music.insurance.Audio520353.PlaylistManager.action.EXPAND")
						.putExtra(extra + "FILES_RES_ID", R.array.Audio520353_track_files)
						.putExtra(extra + "TITLES_RES_ID", R.array.Audio520353_track_titles)
						.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio520353_track_descriptions)
						.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio520353_track_types), 0, 0);
		host.settle();
		Playlist expanded = Audio520353_PlaylistManager.getSharedPlaylist();
		assertEquals("own", expanded.id);
		assertEquals("Kept", expanded.getItem(0).title);
		// Index 2, not 1: the resource list's second track moves one place down because the kept
		// track stays first.
		assertEquals("High bell", expanded.getItem(2).title);
	}
}
