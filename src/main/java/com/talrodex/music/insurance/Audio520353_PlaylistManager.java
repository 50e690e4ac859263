/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file, rejects it if
 * it is older than the allowed age, and keeps the result in a static shared playlist. Expand adds
 * entries from string-array resources to that shared playlist and can then save it; save writes
 * the shared playlist to a named file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, and the static query methods read it from there. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can stop a loader or expander while an earlier intent
 * is still being handled.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This utility class for use with the Playlist class handles the loading;
 * expanding, which is the addition of track entries (files, titles,
 * descriptions and track types) to an existing playlist; and saving of
 * playlists in a background service.
 */
public class Audio520353_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; successful loads and expands and
	 * setSharedPlaylist write it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current file loader or saver in a field so that cancel and onDestroy can reach it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to saveStatus; broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.action.LOAD";
	private static final String EXTRA_BASENAME = "com.talrodex.music.insurance.PlaylistManager.extra.";
	private static final String FILENAME_EXTRA = EXTRA_BASENAME + "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_BASENAME + "MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.action.EXPAND";
	private static final String FILES_RES_ID_EXTRA = EXTRA_BASENAME + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_BASENAME + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_BASENAME + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_BASENAME + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_BASENAME + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_ACTION =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION =
			"com.talrodex.music.insurance.Audio520353.PlaylistManager.broadcast.ERROR";
	private static final String STATUS_EXTRA = EXTRA_BASENAME + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_BASENAME + "PLAYLIST_ID";

	public Audio520353_PlaylistManager() {
		super("Audio520353_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error intent goes through this manager, so broadcasts stay inside the
		// app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the stored status is SAVING; otherwise an active load or
		// save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}

		if (expander != null) {
			// Only an expander that is running or pending gets cancelled.
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation without changing the stored status,
				// and stop any running loader or expander.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}

		// CANCEL is still passed on and reaches onHandleIntent, where it matches no action and
		// does nothing. The service stops once it and the intents queued before it are done.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//  Skip if the intent hasn't been sent
		if (intent == null) return;

		final String action = intent.getAction();

		// Load Action
		if (ACTION_LOAD.equals(action)) {

			saveStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// With no extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);

			// A missing or empty file name fails before any loader is made, and the error
			// broadcast then carries no file name.
			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

			// Handle cancel
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Cancellation outranks the load result: even a playlist that loaded is dropped,
				// and the error broadcast reports CANCELLED_LOADING.
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If the playlist wasn't loaded, broadcast that fact and exit.
			if (loadedPlaylist == null) {
				Intent result = new Intent();
				result.setAction(PLAYLIST_NOT_LOADED_ACTION);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING (also when
				// the loader reported failure).
				result.putExtra(STATUS_EXTRA, status.name());
				result.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(result);
				return;
			} else if (loadedPlaylist != null) {
				Intent result = new Intent();
				result.setAction(PLAYLIST_LOADED_ACTION);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only on success, so a failed load leaves the
				// previous one in place.
				sharedPlaylist = loadedPlaylist;
				result.putExtra(FILENAME_EXTRA, filename);
				// Receivers get only the id here; the playlist itself is reached through
				// getSharedPlaylist.
				result.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
				broadcastManager.sendBroadcast(result);
			}

			// Expand action
		} else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);

			// First ensure that the sharedPlaylist to be
			// expanded has been specified
			if (sharedPlaylist == null) {
				// Expand works on the playlist left by an earlier load or by setSharedPlaylist;
				// with none, ERROR_EXPANDING is broadcast without a file or an id.
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String fileName = "";
			String playlistId = sharedPlaylist.id;
			// Captured once, so the whole run works on one playlist even if setSharedPlaylist is
			// called meanwhile.
			final Playlist playlistToExpand = sharedPlaylist;

			// Retrieve the extras specified for this action;

			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			// Each id must name a string-array resource; the default 0 names none.
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			boolean saveAfterExpand = false;
			fileName = intent.getStringExtra(FILENAME_EXTRA);
			// A null file name also passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpand =
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			}

			// Expand the playlist

			Playlist expanded = null;

			// Cancelled? No, begin expansion
			if (cancelled) {
				// The cancel flag is checked before any resources are read, so a cancelled request
				// does no expansion work.
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expander =
							new Playlist.PlaylistExpander(
									playlistToExpand.id, playlistToExpand.name);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// The expander is first given the current playlist's lists, so expand adds
						// the resource entries to them.
						expander.files = playlistToExpand.files;
						expander.descriptions =
								playlistToExpand.descriptions;
						expander.titles = playlistToExpand.titles;
						expander.trackTypes = playlistToExpand.trackTypes;
						expanded =
								expander.expand(
										files,
										titles,
										descriptions,
										trackTypes)
										.build();
					}
				}
			}

			// Handle cancel
			if (expander != null && expander.isCancelled()) {
				// A cancel that arrives during expand is reported even when build produced a
				// playlist.
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// If the playlist wasn't expanded, broadcast an error and exit.
			if (expanded == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				saveStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the playlist object from before the build, while
				// sharedPlaylist is replaced with the built result just below.
				AudioService.onPlaylistExpanded(playlistToExpand);

				if (expanded != null) {
					Intent result = new Intent();
					result.setAction(PLAYLIST_EXPANDED_ACTION);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expanded;
					result.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
					broadcastManager.sendBroadcast(result);
				}

				if (saveAfterExpand) {
					// The save runs only after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
					savePlaylist(expanded, fileName);
				}
			}

			// Save action
		} else if (ACTION_SAVE.equals(action)) {
			saveStatus(PlaylistStatus.SAVING);

			// Retrieve the extras specified for this action.
			final String fileName = intent.getStringExtra(FILENAME_EXTRA);

			// Save writes whatever sharedPlaylist holds at this moment; if it is null,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(sharedPlaylist, fileName);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// The new loader is stored in the field before load starts, so a cancel can mark it while
		// the load runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled()) {
					// A cancelled load returns null without changing the status; the caller then
					// records CANCELLED_LOADING.
					return playlist;
				}
				if (loader.isFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a limit of 86,400,000 ms, a file modified 90,000,000 ms before now
				// is STALE; a modification time later than now gives a negative age and is also
				// STALE; a limit of 0 or less skips the check.
				long ageOfFile = now - loader.lastModified;
				if (maxAgeMilliSecs > 0) {
					if (ageOfFile < 0 || ageOfFile > maxAgeMilliSecs) {
						saveStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.getPlaylist(this);
				saveStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				saveStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				// After an I/O failure the method falls through and returns null, leaving
				// ERROR_LOADING as the status.
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist pl, String filename) {

		// A null playlist, or a null or empty file name, is rejected before any saver is created.
		if (pl == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		saveStatus(PlaylistStatus.SAVING);

		// The saver replaces the loader field, so onDestroy and cancel act on the save that is
		// under way.
		loader = new Playlist.PlaylistFile(pl);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			// SAVED is recorded only after save returns without throwing.
			saveStatus(PlaylistStatus.SAVED);
			Intent result = new Intent();
			result.setAction(PLAYLIST_SAVED_ACTION);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(result);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns the staleness check off, so loads started from this intent never report
	 * STALE.
	 */
	static Intent createLoadIntent(Context cw, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, cw, Audio520353_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, playlistFile);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so a readStatus call made
		// afterwards sees the new value.
		SharedPreferences prefs = getSharedPreferences(
				"com.talrodex.music.insurance.Audio520353.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum name that
	 * saveStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.talrodex.music.insurance.Audio520353.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent result = new Intent();
		result.setAction(ERROR_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the status that is current when it is sent, which tells
		// receivers which step failed.
		result.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			result.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			result.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(result);

	}

	public static String getPrefix() {
		return "com.talrodex.music.insurance.Audio520353.PlaylistManager.";
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// These checks read the stored preferences rather than the field, so any component with a
		// context can call them, even when no service instance exists.
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}
}
