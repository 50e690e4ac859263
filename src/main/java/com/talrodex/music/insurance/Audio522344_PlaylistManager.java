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

/** IntentService that loads, expands and saves playlists off the UI thread.
 * Results are reported through local broadcasts, and the status of the last
 * operation is kept in shared preferences so that other components can query it.
 *
 * The most recently loaded or expanded playlist is kept in a static field.
 */
public class Audio522344_PlaylistManager extends IntentService {	
	/**
	 * Loads EXTRA_FILENAME, checking its age against EXTRA_MAX_AGE_MILLISECS. Answers with
	 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	public static final String ACTION_LOAD
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.LOAD";
	
	/**
	 * Saves the current playlist to EXTRA_FILENAME. Answers with PLAYLIST_SAVED or ERROR.
	 */
	public static final String ACTION_SAVE
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.SAVE";

	// Expands the current playlist with the entries from the string array resources
	// passed in the intent extras.
	public static final String ACTION_EXPAND
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.EXPAND";

	// Tells the service to cancel a pending load or expand operation.
	public static final String ACTION_CANCEL
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.action.CANCEL";
	
	// Sent after a playlist was saved.
	public static final String BROADCAST_PLAYLIST_SAVED
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Sent after a playlist was loaded.
	public static final String BROADCAST_PLAYLIST_LOADED
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	// Sent when loading finished without a playlist (missing, stale or unreadable file).
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Sent when an operation failed or was cancelled. Carries the status and,
	// where known, the filename and the playlist ID.
	public static final String BROADCAST_ERROR
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.ERROR";
	
	// Sent after a playlist was expanded.
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.talrodex.music.insurance.Audio522344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// FILENAME is the Intent extra to be used for the name of the file being read or written.
	public static final String EXTRA_FILENAME =
			"com.talrodex.music.insurance.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the file in milliseconds. Zero or less disables the check. When the extra is
	 * absent, one day (86,400,000 ms) is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Resource ID of the string array with the track files
	public static final String EXTRA_FILES_RES_ID =
			"com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID";
	
	// Resource ID of the string array with the track titles
	public static final String EXTRA_TITLES_RES_ID =
			"com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID";
	
	// Resource ID of the string array with the track descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Resource ID of the string array with the track types
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Whether the expanded playlist is saved to FILENAME afterwards. This is only used
	// by the ACTION_EXPAND action code.
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// STATUS is the Intent extra to be used for the playlist status.
	public static final String EXTRA_STATUS =
			"com.talrodex.music.insurance.PlaylistManager.extra.STATUS";
	
	// The ID of the playlist that was processed
	public static final String EXTRA_PLAYLIST_ID =
			"com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID";

	// Name of the shared preferences that hold the status
	private static final String PREFS_NAME =
			"com.talrodex.music.insurance.Audio522344.PlaylistManager";

	// The status of the last operation.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Set when a cancel request arrives.
	private volatile boolean cancelled;
	
	// Sends the result broadcasts within the application only.
	private LocalBroadcastManager broadcaster;

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;
	
	/**
	 * IntentService uses the name for its worker thread.
	 */
	public Audio522344_PlaylistManager() {
		super("Audio522344_PlaylistManager");
	}
	
	/** Creates an intent that asks this service to load a playlist.
	 * 
	 * @param context			The context that sends the intent
	 * @param filename			The name of the file to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio522344_PlaylistManager.ACTION_LOAD, null, context, Audio522344_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Loads the playlist from the given file. Returns null if the file is missing,
	 * older than the given maximum age, could not be read or loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// A new loader for each read, so a cancel from onStartCommand reaches this read and not an
		// older one.
		this.loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before reading. Example: with a maximum age of 86,400,000, a
				// timestamp 90,000,000 ms earlier is STALE. A timestamp in the future is STALE as
				// well.
				long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel returns null without a status change, so the status stays as the caller
				// set it.
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long timeDiffMilli = curTime - loader.lastModified;
				if (maxAgeMilliSecs > 0 && (timeDiffMilli < 0 || timeDiffMilli > maxAgeMilliSecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fne) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// If loading failed because of some IOException, mark the load as failed.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// This will be our return value
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}
	
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.talrodex.music.insurance.Audio522344.PlaylistManager.";
	}

	/** Sets the playlist that is returned by getCurrentPlaylist().
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives a single service instance within the process.
		currentPlaylist = playlist;
	}
	
	/** Saves a playlist to the given file and broadcasts the result.
	 * 
	 *  @param playlist the Playlist object we're saving
	 *  @param filename the name of the file to write; if null or empty,
	 *  an error is reported
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast may then carry no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Audio522344_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// Sent only after write returned without an exception.
					broadcaster.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns. The
	 * status is kept in the field too, because broadcastError and the NOT_LOADED broadcast read
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the current status to SharedPreferences so that it's retained
		// between service restarts
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio522344_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/** Returns the playlist that was last loaded or expanded by this class.
	 * 
	 * @return null if no current playlist has been set, the playlist otherwise
	 */
	static Playlist getCurrentPlaylist() {
		return Audio522344_PlaylistManager.currentPlaylist;
	}
	
	/** Returns true if the stored status says that a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Start by getting the status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the stored status says that a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Start by getting the status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the stored status says that a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Start by getting the status
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not cut off.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// If the loading is still ongoing, and we're not in the save phase, cancel loading
			// but not saving.
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (this.expander != null && (expander.isPending() || expander.isRunning())) {
			// If the expansion is still ongoing, cancel it
			expander.cancel();
		}
		// Called after the cancel flags are set, so the worker sees them while the service shuts
		// down.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent may be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent. createLoadIntent passes 0,
				// which disables the check.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // Take 1 day as default
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
				// cancelled is never cleared in this instance. Once it is set, every later load
				// ends as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// If we're cancelled, set the error and return immediately
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the playlist that was just read the current one.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					Intent failedIntent = new Intent();
					failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING.
					failedIntent.putExtra(EXTRA_STATUS, status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(failedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {				
				// Stored first, so isExpanding reports true for the whole run, including the error
				// paths.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist wrapperPlaylist = getCurrentPlaylist();
				if (wrapperPlaylist != null) {
					final String wrapperPlaylistID = wrapperPlaylist.id;
					// A missing extra gives 0, which is never a valid resource ID. getStringArray
					// then throws Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand
							= !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, wrapperPlaylist.id);
						return;
					} else if (wrapperPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(wrapperPlaylist.id, wrapperPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descrsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copy the wrapper's properties before doing expansion
								expander.lastPlayedItem = wrapperPlaylist.getCurrentIndex();
								expander.lastPlayedPosition = wrapperPlaylist.lastPlayedPosition;
								expander.shuffleMode = wrapperPlaylist.shuffleMode;
								expander.repeatMode = wrapperPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The expander may have been cancelled while expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, wrapperPlaylistID);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the wrapper, that is, the playlist before
						// expansion.
						AudioService.onPlaylistExpanded(wrapperPlaylist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							setCurrentPlaylist(expandedPlaylist);
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
						// Optionally save the expanded playlist
						if (saveAfterExpand) {
							// Runs after the EXPANDED broadcast. savePlaylist sends its own SAVED
							// or ERROR broadcast.
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, wrapperPlaylistID);
					}
				} else {
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This is the write Playlist operation (assuming that 
				// it has a valid file name)
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancel requests are handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so it can act while the worker is still busy with an
			// earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled here because onHandleIntent only
				// sees them after the running operation is done.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing. The
		// service stops once it and the intents queued before it are done, so a queued save still runs.
		return super.onStartCommand(intent, flags, startId);
	}

}
