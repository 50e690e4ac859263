/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. LOAD reads a file
 * through Playlist.PlaylistFile and rejects it as STALE when it is older than the max-age extra;
 * on success the result becomes the static current playlist. EXPAND rebuilds that current playlist
 * from four string-array resources through Playlist.PlaylistExpander and can then save it, and
 * SAVE writes the current playlist to a file. Each status change goes through setStatus, which
 * also writes it to shared preferences, so the static readStatus and is… helpers can check
 * progress from outside the service. A CANCEL intent is acted on in onStartCommand on the main
 * thread; it flags the running file or expander through volatile fields that the worker checks
 * after loading or expanding.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist file.
 */

public class Audio522349_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, and every broadcast in this class is sent through it, so the
     * broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single intent and a single service instance; LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
     * the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker after loading or expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError sends this value, so every caller sets it
     * before sending an error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio522349_PlaylistManager() {
        super("Audio522349_PlaylistManager");
    }


    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent with no max-age extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.LOAD", null, context, Audio522349_PlaylistManager.class);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

    }

    /**
     * Loads synchronously on the worker thread. It returns the playlist on success and null on any
     * failure or cancel, and it notifies AudioService before onHandleIntent sends the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistFile();



        if (store == null)
            return result;
        try {
            // The clock is read before loading, so the time the load itself takes is not added to
            // the measured age.
            long now = System.currentTimeMillis();
            store.load(this, filename);
            // A cancelled load returns null without changing status, and onHandleIntent then
            // reports cancellation. A failed one is reported as PLAYLIST_NOT_LOADED.
            if (store.isCancelled())
                return result;
            if (store.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            // check file age
            long ageMillis = (now - store.lastModified);
            // Age is checked only when the limit is positive. Example: with a limit of one day
            // (86,400,000 ms), a file last written two days earlier has an age of 172,800,000 ms
            // and gives STALE; a negative age, from a timestamp later than now, is also STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)){
                setStatus(PlaylistStatus.STALE);
                return result;
            }

            result = store.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the new playlist here, before onHandleIntent stores it as
            // current and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);

        } catch (FileNotFoundException e) {
            // Caught before the general IOException, which it extends, so a missing file reports
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the status last persisted by setStatus, so any component with a context can call it;
     * with no stored value it returns UNKNOWN. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences("com.talrodex.music.insurance.Audio522349.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Actions and broadcasts use this prefix. Extra keys do not: they start with
     * "com.talrodex.music.insurance.PlaylistManager.".
     */
    public static String getActionPrefix() {
        return "com.talrodex.music.insurance.Audio522349.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching any file. Here and on an
     * IOException it sets ERROR_SAVING first, because broadcastError sends the current status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(playlist);
        if (store == null)
            return;
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only after save returns without an exception.
            Intent intent = new Intent();
            intent.setAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store it in persistent prefs, so readStatus() can read it, too
        SharedPreferences preferences =
                getSharedPreferences("com.talrodex.music.insurance.Audio522349.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null, in which case its extra is left out; the STATUS extra always
     * comes from the field.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because every broadcast sent from onHandleIntent uses it, and those calls run
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, an unfinished load or save is marked cancelled unless the
        // status is SAVING, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
            store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();


        if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is persisted before anything else, so isLoadingOrExpanding reports true for
            // the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME");
            // Without the extra, the max age is one day; createLoadIntent passes 0 to load a file
            // of any age.
            long maxAgeMillis = intent.getLongExtra("com.talrodex.music.insurance.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist result = loadPlaylist(filename, maxAgeMillis);

            // Any of three cancel signals overrides the load result, even when a playlist was
            // returned: the CANCEL flag, a store marked cancelled, or a cancelled expander.
            if (this.cancelled
                    || (store != null && this.store.isCancelled())
                    || (expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Send broadcast
            if (result != null) {
                if (result != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the one that EXPAND and SAVE act on.
                    currentPlaylist = result;

                    intentBroadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", filename);
                    intentBroadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            } else {
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                intentBroadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.STATUS", status.name());
                intentBroadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intentBroadcast);
            }
        }

        else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist result = null;

            // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist; with none,
            // it fails at once and the error broadcast carries no filename or id.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = playlist.id;
            // The four array resource ids default to 0, which names no resource, so getStringArray
            // below throws Resources.NotFoundException unless the caller supplies all four.
            int filesResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.talrodex.music.insurance.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a filename that is not empty. A null filename passes this
            // test, since "".equals(null) is false, and savePlaylist then turns it away with
            // ERROR_SAVING.
            boolean saveAfterExpanding =
                    (!"".equals(filename)
                            && intent.getBooleanExtra("com.talrodex.music.insurance.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Carries the playback position and modes over, so the expanded playlist
                        // resumes where the old one stood.
                        this.expander.lastPlayedItem = playlist.getCurrentIndex();
                        this.expander.lastPlayedPosition = playlist.lastPlayedPosition;
                        this.expander.shuffleMode = playlist.shuffleMode;
                        this.expander.repeatMode = playlist.repeatMode;
                        // expand runs synchronously on the worker thread; a CANCEL that arrives
                        // meanwhile reaches it through the volatile expander field.
                        result = expander.expand(files, titles, descriptions, trackTypes).build();
                    }

                }
            }

            // A cancelled expansion discards its result, even one that was fully built.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expansion; currentPlaylist
                // becomes the expanded result only after this call.
                AudioService.onPlaylistExpanded(playlist);

                if (result != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction("com.talrodex.music.insurance.Audio522349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = result;

                    intentBroadcast.putExtra("com.talrodex.music.insurance.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
                // Saving after expanding moves the persisted status on from EXPANDED to SAVING,
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and set again inside savePlaylist once its arguments pass the
            // check; if they fail, the status becomes ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.talrodex.music.insurance.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand()

        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker, so a CANCEL takes effect while an earlier LOAD or EXPAND is still running. The
     * CANCEL intent is still passed on and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if ("com.talrodex.music.insurance.Audio522349.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (this.store != null) {
                // Sets the state directly; the isCancelled check on the store in onHandleIntent
                // reads it after loading.
                this.store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
