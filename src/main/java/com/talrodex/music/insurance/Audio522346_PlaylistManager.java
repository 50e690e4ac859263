/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from each Intent's action. Each job records its progress as a PlaylistStatus
 * through setStatus, which keeps it in a field and also writes it to shared preferences, so the
 * static readStatus helpers can check it from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, playlist id or status. The playlist from a load or expand is
 * kept in a static field so that later EXPAND and SAVE intents can use it. A CANCEL intent takes
 * effect early in onStartCommand on the main thread by flagging the running loader or expander.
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

public class Audio522346_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.talrodex.music.insurance.Audio522346.PlaylistManager.";
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String EXTRA_PREFIX =
			"com.talrodex.music.insurance.PlaylistManager.";
	protected static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	protected static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String SHARED_PREFS_FILE =
			"com.talrodex.music.insurance.Audio522346.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance: an IntentService stops itself once its queue is
	 * empty, so a later EXPAND or SAVE intent may be handled by a new instance.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread in onStartCommand and read by the worker in onHandleIntent, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load or save and by each expand; onStartCommand and onDestroy reach the
	 * current one through these fields to cancel it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio522346_PlaylistManager() {
		super("Audio522346_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAgeMillis > 0;
	 * an intent without this extra gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio522346_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist with status FRESH, or null with status STALE, NOT_FOUND or
	 * ERROR_LOADING; on success it also passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age compares the file's modification
				// time with the moment loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without changing the status when cancelled. A failed, uncancelled
				// load is reported as NOT_LOADED with status ERROR_LOADING.
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a one-day limit of 86,400,000 ms, a file modified 2 hours ago has
				// age 7,200,000 and loads. A modification time in the future gives a negative age
				// and counts as STALE.
				long age = now - loader.lastModified;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Only a non-null playlist with a non-empty filename is written. Success sets SAVED and
	 * broadcasts PLAYLIST_SAVED; every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is already current when a broadcast that
	 * follows is received.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends status.name() as the reason, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so none may be sent before onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy. Cancelling here
		// stops the running job instead of waiting behind it in the queue. The intent is still
		// passed on and is ignored when it reaches onHandleIntent, after the intents queued
		// before it, which still run.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running while the status is SAVING, so that destruction
		// does not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			Playlist playlist;
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86,400,000 ms (24 hours) when the intent carries no max age.
			final long
					maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load returns, so a cancel that arrives during a load discards the
			// result as CANCELLED_LOADING, even when the load has completed.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers that react by sending
					// EXPAND or SAVE find this playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND, or ERROR_LOADING (also when
				// the reader failed).
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist = null;

			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so that the whole expansion works on one playlist.
			final Playlist playlist = lastPlaylist;
			if (playlist != null) {
				final String originalPlaylistId = playlist.id;
				// Each resource id extra defaults to 0, which is not a valid resource id, so
				// callers must supply all four arrays.
				final int
						FILES_RES_ID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int
						TITLES_RES_ID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int
						DESCRIPTIONS_RES_ID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int
						TRACK_TYPES_RES_ID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the emptiness test here; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				final boolean
						saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources rsrcs = getResources();
					if (rsrcs != null) {
						expander =
								new Playlist.PlaylistExpander(playlist.id,
										playlist.name);
						if (expander != null) {
							final String[]
									files =
									rsrcs.getStringArray(
											FILES_RES_ID);
							final String[]
									titles =
									rsrcs.getStringArray(
											TITLES_RES_ID);
							final String[]
									descriptions =
									rsrcs.getStringArray
											(DESCRIPTIONS_RES_ID);
							final String[]
									trackTypes =
									rsrcs.getStringArray
											(TRACK_TYPES_RES_ID);
							// Copies the playback position, shuffle mode and repeat mode onto the
							// expander, so the expanded playlist keeps the old playlist's playback
							// state.
							expander.lastPlayedItem = playlist.getCurrentIndex();
							expander.lastPlayedPosition = playlist.lastPlayedPosition;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist =
									expander.expand(files, titles,
											descriptions,
											trackTypes).build();
						}
					}
				}
				// A cancel during expand() wins over its result: the expanded playlist is dropped
				// and the original id is reported.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = expandedPlaylist;
						broadcastIntent.putExtra
								(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				return;
			}
			// Reached when no load has stored a playlist yet; the error carries neither filename
			// nor playlist id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whichever playlist the last load or expand stored; if there is none,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
}
