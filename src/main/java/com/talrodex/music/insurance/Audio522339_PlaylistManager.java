/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand through volatile fields the worker polls.
 * Each step writes a PlaylistStatus to private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any component. Results go out as local
 * broadcasts under ACTION_BASE. The current playlist lives in the static sharedPlaylist: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. So EXPAND or SAVE needs an earlier LOAD or a
 * call to setSharedPlaylist.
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

public class Audio522339_PlaylistManager extends IntentService {
    private static final String TAG = "Audio522339_PlaylistManager";
    /**
     * Every command and broadcast action starts with this prefix, which getActionPrefix exposes so
     * receivers can match on it.
     */
    private static final String ACTION_BASE = "com.talrodex.music.insurance.Audio522339.PlaylistManager.";
    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE
            + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE
            + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE
            + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE
            + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    /**
     * Extra keys use a prefix of their own, not ACTION_BASE, so receivers must read them with
     * exactly these names.
     */
    private static final String EXTRA_BASE = "com.talrodex.music.insurance.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    /**
     * The preferences file and key where saveStatus writes the status and readStatus reads it
     * back.
     */
    private static final String PREFS_BASE = "com.talrodex.music.insurance.Audio522339.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * This in-memory copy of the last saved status is what broadcastError and the NOT_LOADED
     * broadcast put in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and can be read through getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setSharedPlaylist(Playlist pl) {
        sharedPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. valueOf accepts only a constant name, as
     * saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus autoPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            autoPlaylistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return autoPlaylistStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio522339_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
        // the LOAD handler would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public Audio522339_PlaylistManager() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast the handlers send goes through this manager, so it must be set before
        // any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here because onHandleIntent runs intents in order, and a queued CANCEL
     * would only be seen after the running load or expand had finished. The intent still goes to
     * super and gets queued, but onHandleIntent ignores it. The service stops once it and the
     * intents queued before it are done, so a queued save still runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so the worker sees cancellation even when no loader or
                // expander exists yet.
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so stopping the service does not
        // cancel a save that is under way. Loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so readers see the request as
                // started at once.
                saveStatus(PlaylistStatus.LOADING);
                String basename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours. It applies only when the extra is absent, and
                // createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // With a null name, broadcastError gets null and the error broadcast carries no
                // filename extra.
                if (basename == null || "".equals(basename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(basename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(basename, maxAge);
                // Cancellation is checked before the result. A load that finished but was
                // cancelled afterwards is still reported as CANCELLED_LOADING, and its playlist is
                // not shared.
                if (this.cancelled || this.loader != null && this.loader.isCancelled()
                        || this.expander != null && this.expander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(basename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // sharedPlaylist is replaced before the broadcast, so a receiver that
                        // calls getSharedPlaylist gets the new playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, basename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist last saved: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, basename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                Playlist expansion = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id defaults to 0 and is passed to getStringArray as it
                    // is.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String basename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save even when the extra asks for
                    // it.
                    boolean saveAfterExpanding = !"".equals(basename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // This is checked before any resources are read, so a CANCEL that arrived
                    // earlier skips the expansion entirely.
                    if (this.cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (this.expander != null) {
                                String[] tracks = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackOptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carry the playback state of the current playlist over to the expanded one
                                this.expander.lastPlayedItem = playlist.getCurrentIndex();
                                this.expander.lastPlayedPosition = playlist.lastPlayedPosition;
                                this.expander.shuffleMode = playlist.shuffleMode;
                                this.expander.repeatMode = playlist.repeatMode;
                                // expand and build run on the worker thread and can be cancelled
                                // from onStartCommand through this.expander.
                                expansion = this.expander.expand(tracks, trackTitles,
                                        trackOptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation takes precedence, so a build that finished but was
                    // cancelled is not shared or saved.
                    if (this.expander != null && this.expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expansion != null) {
                        // EXPANDED is saved and AudioService is notified before sharedPlaylist is
                        // swapped and the broadcast is sent.
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expansion != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expansion;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread right after the broadcast.
                            // Status then moves to SAVING, and on to SAVED or ERROR_SAVING.
                            savePlaylist(expansion, basename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No shared playlist exists, so the error broadcast carries neither a filename
                    // nor a playlist id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                String basename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = sharedPlaylist;
                // SAVE writes whatever sharedPlaylist holds at this moment. savePlaylist rejects
                // null.
                savePlaylist(playlist, basename);
            }
        }
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception. Status records the reason,
     * except that the cancelled flag leaves it unchanged.
     */
    private Playlist loadPlaylist(String basename, long maxAge) {
        // A new loader is created for each load, so a CANCEL or onDestroy acts on the file
        // currently being read.
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.loader != null) {
            // The time is taken before the file is read, so age is measured from the start of the
            // load.
            long now = System.currentTimeMillis();
            try {
                this.loader.load(this,
                        basename);
                if (loader.isCancelled()) {
                    return null;
                }
                if (loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // A non-positive maximum age accepts the file however old it is
                long age = now - this.loader.lastModified;
                // With maxAge 86400000 and a file modified 90000000 ms before now, age exceeds
                // maxAge and the result is STALE. A lastModified later than now gives a negative
                // age, which is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                // FRESH is saved and AudioService is told only after getPlaylist returns, so an
                // IOException from it ends as ERROR_LOADING.
                saveStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // This handler comes before the IOException one because FileNotFoundException is a
                // subclass. A missing file ends as NOT_FOUND rather than ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String basename) {
        // A null or empty filename or a null playlist fails at once with ERROR_SAVING, and no file
        // is touched.
        if (playlist == null || basename == null || "".equals(basename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(basename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        // The loader field now holds the saver. Because the status is SAVING, onDestroy leaves it
        // running.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this,
                        basename);
                // SAVED is saved and broadcast only if save returns without throwing.
                saveStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, basename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(basename, null);
            }
        }
    }

    private void saveStatus(PlaylistStatus newStatus) {
        // The in-memory status is updated even if the preferences cannot be written. commit writes
        // synchronously, so a readStatus call after this returns sees the new value.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_BASE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached. The filename and playlist id are added only when they are
        // not null.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load, an expansion or setSharedPlaylist has supplied a playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
