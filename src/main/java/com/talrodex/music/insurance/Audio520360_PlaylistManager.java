/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. onHandleIntent dispatches on the
 * action, loadPlaylist and savePlaylist do the file work through Playlist.PlaylistFile, and each
 * step records a PlaylistStatus via setStatus, which also writes it to shared preferences so the
 * static getStatus helpers can read it from other components. The static currentPlaylist is the
 * hand-off point: a successful load or expand replaces it, and expand and save read it. CANCEL is
 * acted on early in onStartCommand on the calling thread, which flags the in-flight file or
 * expander that the worker then checks.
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
 * An {@link IntentService} subclass for managing playlists
 */
public class Audio520360_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate and used by every broadcast, so nothing that broadcasts may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so callers must set the status before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any one service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
    public Audio520360_PlaylistManager() {
    	super("Audio520360_PlaylistManager");
    }
    
    /**
     * The action and broadcast names used in this class all start with this prefix; the extra keys
     * do not.
     */
    public static String getActionPrefix() {
    	return "com.talrodex.music.insurance.Audio520360.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

	/**
	 * Builds an explicit intent aimed at this service, so onHandleIntent takes the LOAD branch
	 * with this file name.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.LOAD", null, context,
        		Audio520360_PlaylistManager.class);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", playlistFileName);

        // A max age of 0 turns the staleness check in loadPlaylist off, since only values above 0
        // are compared.
        final long maxAgeForLoadedPlaylist = 0;
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeForLoadedPlaylist);
        
        return intent;
	}
    
    /**
     * Returns null when the file is stale, missing, unreadable, or reports cancelled or failed. Only a
     * successful read sets FRESH and hands the playlist to AudioService.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
    	long now;
    	Playlist playlist = null;
    	
    	// Stored in the field before the read starts so a CANCEL arriving during load can mark
    	// this file cancelled.
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile == null) return null;
    	
		try {
			// The time is taken before the read, so the age is measured from when loading began.
			now = System.currentTimeMillis();
			playlistFile.load(this, playlistFileName);
			// Returns without setting a status. onHandleIntent then sees isCancelled() and reports
			// CANCELLED_LOADING.
			if (playlistFile.isCancelled()) return null;
			if (playlistFile.isFailed()) {
				setStatus(status = PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with max age 86400000 and lastModified 25 hours before now, age is
			// 90000000, above the limit, so STALE; a negative age (timestamp after now) is also
			// STALE.
			long age = now - playlistFile.lastModified;
			if (maxAgeMillis > 0) {
				if (age < 0 || age > maxAgeMillis) {
					setStatus(status = PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = playlistFile.getPlaylist(this);
			setStatus(status = PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent stores it in
			// currentPlaylist and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// yield NOT_FOUND instead of ERROR_LOADING.
			setStatus(status = PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(status = PlaylistStatus.ERROR_LOADING);
		}
		
    	return playlist;
    }

	/**
	 * A null playlist or a null or empty name ends as ERROR_SAVING with an ERROR broadcast; a
	 * successful write ends as SAVED with a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(status = PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(status = PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see it; onDestroy leaves the file alone while the
		// status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, playlistFileName);
			setStatus(status = PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", playlistFileName);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(status = PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent == null) return;    // nothing to do
    	
    	Playlist newPlaylist;
		Context context = this;
		
        final String action = intent.getAction();
        
        if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.LOAD".equals(action)) {
        	// LOADING is set before the name is checked, so isLoadingOrExpanding reports true for
        	// the whole request.
        	setStatus(status = PlaylistStatus.LOADING);
            final String playlistFileName = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME");
            // The 86400000 ms (24 hour) default applies only when the extra is absent;
            // createLoadIntent always sends 0.
            final long maxAgeMillis = intent.getLongExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            		86400000L);
            
        	if (playlistFileName == null || "".equals(playlistFileName)) {
    			setStatus(status = PlaylistStatus.ERROR_LOADING);
    			broadcastError(playlistFileName, null);
    			return;
        	}

        	final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
        	
        	// Checked after the read returns; a cancel wins even over a successful read,
        	// overwriting FRESH with CANCELLED_LOADING and leaving currentPlaylist unchanged.
        	if (cancelled || 
        			(playlistFile != null && playlistFile.isCancelled()) ||
        			(playlistExpander != null && playlistExpander.isCancelled())
        		) {
        		setStatus(status = PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(playlistFileName, null);
    			return;
    		}
        	
        	if (loadedPlaylist != null) {
        		if (loadedPlaylist != null) {
        			Intent broadcast = new Intent();
        			broadcast.setAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_LOADED");
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// currentPlaylist is replaced before the broadcast, so receivers calling
        			// getCurrentPlaylist see the new playlist.
        			currentPlaylist = loadedPlaylist;
        			broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", playlistFileName);
        			broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        			broadcastManager.sendBroadcast(broadcast);
        		}
        		return;
        	}
        	else {
	        	// load failed - send broadcast
	            Intent broadcast = new Intent();
	            broadcast.setAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
	            broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS", status.name());
	            broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", playlistFileName);
	            broadcastManager.sendBroadcast(broadcast);
        	}
            
        } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(status = PlaylistStatus.EXPANDING);
        	// Expansion starts from currentPlaylist; with nothing loaded, the ERROR broadcast
        	// carries neither a file name nor an id.
        	Playlist playlistSource = Audio520360_PlaylistManager.getCurrentPlaylist();
        	if (playlistSource == null) {
    			setStatus(status = PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
        	}
        	final String playlistId = playlistSource.id;
        	// A missing resource-id extra yields 0.
        	final int filesResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String playlistFileName = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME");
			// An empty name forces saving off; a null name still reads the flag, and savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(playlistFileName) ? false :
					intent.getBooleanExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        	
			if (cancelled) {
				newPlaylist = null;
				setStatus(status = PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistSource.id);
				return;
        	}
        	else {
				if (playlistSource != null) {
		        	Resources res = context.getResources();
		    		if (res != null) {
	            		// Stored in the field so a CANCEL during expansion can call cancel() on
	            		// it.
	            		playlistExpander = new Playlist.PlaylistExpander(playlistSource.id,
	            				playlistSource.name);
		    			if (playlistExpander != null) {
		    				
		    				String[] files = res.getStringArray(filesResId);
		    				String[] titles = res.getStringArray(titlesResId);
		    				String[] descriptions = res.getStringArray(descriptionsResId);
		    				String[] trackTypes = res.getStringArray(trackTypesResId);
		    				
		    				// The source playlist's arrays go into the expander first; expand then
		    				// receives the resource arrays, and build returns a new Playlist.
		    				playlistExpander.files = playlistSource.files;
		    				playlistExpander.titles = playlistSource.titles;
		    				playlistExpander.descriptions = playlistSource.descriptions;
		    				playlistExpander.trackTypes = playlistSource.trackTypes;
		    				newPlaylist = playlistExpander.expand
		    						(files, titles, descriptions, trackTypes).build();
		    			}
		    			else newPlaylist = null;
		    		}
		    		else newPlaylist = null;
				}
				else newPlaylist = null;
        	}
    		
    		// A cancel during expansion takes precedence over a built playlist, which is then
    		// dropped.
    		if (playlistExpander != null && playlistExpander.isCancelled()) {
    			setStatus(status = PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
    			return;
    		}
			if (newPlaylist != null) {
        		setStatus(status = PlaylistStatus.EXPANDED);
        		// AudioService is handed the source playlist, and only afterwards does
        		// currentPlaylist switch to the new one.
        		AudioService.onPlaylistExpanded(playlistSource);
        		if (newPlaylist != null) {
        			Intent broadcast = new Intent();
        			broadcast.setAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = newPlaylist;
        			broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        			broadcastManager.sendBroadcast(broadcast);
        		}
				// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist(newPlaylist, playlistFileName);
        	}
    		else {
    			setStatus(status = PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
        	
        } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.SAVE".equals(action)) {
        	// Saves whatever currentPlaylist holds; a null playlist or a missing name ends as
        	// ERROR_SAVING.
        	setStatus(status = PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String playlistFileName = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME");
        	
        	savePlaylist(playlist, playlistFileName);
        	
        } else if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.CANCEL".equals(action)) {
        	// Do nothing here - the call to onStartCommand does all the work
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        
	        // onStartCommand runs on the main thread before the intent is queued, so a cancel
	        // reaches the work in progress instead of waiting behind it.
	        if ("com.talrodex.music.insurance.Audio520360.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (playlistFile != null) {
	        		playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	        	}
	            if (playlistExpander!= null) {
	            	playlistExpander.cancel();
	            }
	        }
    	}
    	// super queues the intent for the worker thread. CANCEL is also queued and is a no-op
    	// there; the service stops once it and the intents queued before it are done.
    	return super.onStartCommand(intent, flags, startId);
    }

	// The status is also persisted so other components can query it via getStatus()
	private void setStatus(PlaylistStatus status2) {
		status = status2;
		
		// The file and key must match getStatus. commit writes
		// synchronously, which this worker thread can afford.
		SharedPreferences prefs = getSharedPreferences("com.talrodex.music.insurance.Audio520360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status2.name());
				editor.commit();
			}
		}
		
	}
	
	/**
	 * The STATUS extra comes from the field, so the status must be set before this call; the file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.talrodex.music.insurance.Audio520360.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) 
			broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			broadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN until setStatus has written once; the stored status name is turned back into
	 * the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences
				("com.talrodex.music.insurance.Audio520360.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Because the status is read from preferences, these helpers report the last recorded status
	 * even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = getStatus(context);
		return PlaylistStatus.LOADING == managerStatus ||
				PlaylistStatus.EXPANDING == managerStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = getStatus(context);
		return PlaylistStatus.SAVING == managerStatus ||
				PlaylistStatus.EXPANDING == managerStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = getStatus(context);
		return PlaylistStatus.EXPANDING == managerStatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loading or saving file is marked cancelled on destroy, except when the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
				(playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if (playlistExpander!= null && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

}
