package com.talrodex.music.insurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioBindingState {

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /*
    ** Called when AudioCacheMap has tried to delete a cached file.
    */
    private AudioCacheMap.RemovalCallback removalCallback = new AudioCacheMap.RemovalCallback() {
        @Override
        public final void onFileDeleted(String filename, String localPath, boolean deleted) {
            if (deleted) {
                // A successful removal is broadcast as DELETED with the name and path. A failure
                // sends an ERROR with a localized message naming the path.
                broadcastDeleted(filename, localPath);
            }
            else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };

    /**
     * Field initializers run in textual order, so removalCallback above is already set when this
     * map is built. statusListener is declared further down and would still be null here, so
     * onCreate installs it instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalCallback);

    /*
    ** Called when the state of one of the items in our AudioCacheMap changes.
    */
    private AudioBindingState.StatusCallback statusListener = new AudioBindingState.StatusCallback() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState state) {

            // Every state change marks the cache as dirty for hasPendingChanges and saveIfChanged.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers compare it against
            // CacheItem.CacheState names.
            intent.putExtra("com.talrodex.music.insurance.extra.STATUS", state.name());
            intent.putExtra("com.talrodex.music.insurance.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            // Notify the binding object
            if (statusCallback != null) {
                statusCallback.onStatusChanged(filename, state);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads;
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private long lastChangeTime;
    private long lastSaveTime;

    /*
    ** The name of the cache file that is currently being saved by AudioCacheSaver.
    */
    private String savingFileName;

    /*
    ** The name of the cache file that is currently being loaded by AudioCacheLoader.
    ** If the file is loaded, setCurrentCache() is called. If something goes wrong, an error message is sent
    ** to the app. This is cleared to "" in both cases, which allows subsequent loads to be initiated.
    */
    private String loadingFileName;

    private StatusCallback statusCallback;

    /*
    ** Maps a file name to an AudioCacheMap
    */
    private static Map<String, AudioCacheMap> cacheMaps;

    public static void registerCache(String filename, AudioCacheMap cacheMap) {

        // Null or empty names are ignored, so nothing is ever stored under an empty key.
        if (filename == null || filename.length() <= 0) return;

        // If we don't have a map of caches yet, create it now 
        if (cacheMaps == null) {
            // The registry is static, so registered maps outlive any single service instance.
            // ConcurrentHashMap rejects null keys and values, which the checks around it keep out.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {

            // Add an entry to the cache map for this file
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                // Passing a null map unregisters the name.
                cacheMaps.remove(filename);
            }
        }
    }

    /*
    ** Obtains a cache map that has been previously registered and returns it.
    ** Returns null if no map has been registered with this name.
    */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /*
    ** Adds the download items of a row menu (groups 11 to 19, which the audio screens handle) for a track by its
    ** cache entry: download and play or download when it is not cached, cancel while it downloads, and once it is
    ** downloaded play, play from here, pause and stop (only for the track that is playing), start over and delete.
    */
    static void addCacheMenuItems(ContextMenu menu, int position, CacheItem cached, boolean playingTrack) {
        if (cached.pinned) {
            menu.add(14, position, 0, R.string.cache_play);
            menu.add(15, position, 0, R.string.cache_play_from_here);
            if (playingTrack) {
                menu.add(16, position, 0, R.string.cache_pause);
                menu.add(17, position, 0, R.string.cache_stop);
            }
            menu.add(18, position, 0, R.string.cache_start_over);
            menu.add(19, position, 0, R.string.cache_delete_download);
        } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.cache_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.cache_download_and_play);
            menu.add(12, position, 0, R.string.cache_download);
        }
    }

    /*
    ** Saves the cache if it has pending changes
    */
    private void saveIfChanged() {
        // The saver is started only when the last change is newer than the last successful save.
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            // Saving is done by a separate service.
            startSaver(currentFileName, cacheMap);
        }
    }

    /*
    ** Marks a file as NOT FOUND in our prefs.
    */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        // requestLoad reads the same preferences file and the same "notfound_" prefix. Nothing in
        // this class clears the flag.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /*
    ** Starts saving the cache in the AudioCacheSaver service.
    */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A save of this name that is already in flight is not started twice.
            // AudioCacheSaverReceiver clears savingFileName when SAVED, CANCELLED or ERROR arrives
            // for it.
            if (filename.equals(savingFileName)) return;
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map is registered under that
            // name before the saver starts.
            registerCache(filename, cacheMap);
            saveIntent.putExtra("com.talrodex.music.insurance.extra.FILENAME", filename);
            savingFileName = filename;
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before it.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /*
    ** Sets the current cache.
    */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        // No map is registered under this name yet. An empty map becomes current and is registered
        // at once, and a load is started for the name.
        if (newMap == null) {
            cacheMap = new AudioCacheMap(removalCallback);
            cacheMap.statusCallback = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // The callbacks are moved onto the adopted map so that status changes and removals
            // keep reaching this service.
            newMap.removalCallback = removalCallback;
            newMap.statusCallback = statusListener;
            // With merge, the outgoing map's entries are merged into the incoming one. mergeFrom
            // is skipped when both are the same object.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = filename;
    }

    /*
    ** Returns true if we have pending changes that need to be saved.
    */
    private boolean hasPendingChanges() {
        // Both values are wall-clock milliseconds. lastSaveTime is set only when the saver reports
        // SAVED for the save in flight.
        return (lastChangeTime > lastSaveTime);
    }

    /*
    ** Returns a notification builder
    */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            // The channel id must match the channel created in onCreate. On Android O and later, a
            // notification posted to an unknown channel is not shown.
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(context.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /*
    ** Saves our current cache map under the given file name
    */
    private void saveCache(String newFileName) {
        // The current map is saved under the given name, which may differ from currentFileName.
        startSaver(newFileName, cacheMap);
    }

    /*
    ** Adds a file to the set of pending downloads
    */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so adding a URI that is already pending has no effect.
        pendingDownloads.add(filename);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrodex.music.insurance.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private String currentFileName = "";
    private String pendingLoadFileName = "";

    /*
    ** Loads a cache file from its file in internal storage
    */
    final void loadFile(String filename) {

        if (filename == null || filename.length() <= 0) return;
        // A load of the same name already in flight is not started again. The loader receiver
        // clears loadingFileName when it handles that load's result.
        if (filename.equals(loadingFileName)) return;

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.talrodex.music.insurance.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loadIntent);
        // A queued load for this name is now under way, so it is taken off the queue.
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    public final void setProgress(String filename, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(filename, state);
        }
    }

    /*
    ** Broadcasts a DOWNLOADED message back to the app
    */
    final void broadcastDownloaded(String uri_, String localPath) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.DOWNLOADED");
        returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", uri_);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(returnIntent);
    }

    public final void setPinned(String filename, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(filename, pinned);
        }
    }

    public final boolean download(String uri_, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // If the download is PENDING, then we pretend to download it successfully, since it'll be downloaded in the future.
        if (isPending(uri_)) {
            return true;
        }

        if (cacheMap != null && uri_ != null && uri_.length() > 0) {

            // With overwrite false, an entry whose file still exists is answered from the cache.
            // If the recorded file is missing, the code falls through and downloads it again to a
            // newly generated path.
            if (!overwrite && cacheMap.isCached(uri_)) {

                String localPath = cacheMap.getCachePath(uri_);

                // The item is already in the cache. 
                if (new java.io.File(localPath).exists()) {
                    cacheMap.setState(uri_, CacheItem.CacheState.READY);

                    // Broadcast that we have this object in our cache. The status is READY.
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.ALREADY_IN_CACHE");
                    returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", uri_);
                    returnIntent.putExtra("com.talrodex.music.insurance.extra.TO_PATH", localPath);
                    broadcastManager.sendBroadcast(returnIntent);

                    return true;
                }
            }

            if (NetworkState.isAvailable()) {

                cacheMap.setState(uri_, CacheItem.CacheState.QUEUED);

                // Create the local path
                new File(cacheMap.getDirectory()).mkdirs();
                String localPath = cacheMap.generatePath(uri_);
                // The path is stored first because the intent below reads it back through
                // getCachePath.
                cacheMap.setPath(uri_, localPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", uri_);
                intent.putExtra("com.talrodex.music.insurance.extra.TO_PATH", cacheMap.getCachePath(uri_));
                intent.putExtra("com.talrodex.music.insurance.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this name back from result broadcasts to decide
                // whether they belong to the current cache.
                intent.putExtra("com.talrodex.music.insurance.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.talrodex.music.insurance.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached copy above is bypassed.
                intent.putExtra("com.talrodex.music.insurance.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable for an audio download.
                intent.putStringArrayListExtra("com.talrodex.music.insurance.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Keep the service running in the foreground until all active downloads are finished
                Notification notification = getNotificationBuilder().setContentText("").build();
                // activeDownloads counts the downloads that keep the service in the foreground. Each way a
                // download can end decrements it and leaves the foreground at zero: DOWNLOADED, CANCELLED
                // or ERROR from the downloader, or a result from the updater. A URI that is already
                // pending returns above, so a repeated request is not counted twice. Only a started
                // download is counted, since only it ends in one of those results.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // We store this in our pending set so that we know what it is when we get the intent back. 
                addPending(uri_);

                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or no network is available.
        return false;
    }

    final void broadcastDeleted(String uri_, String localPath) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.DELETED");
        returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", uri_);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(returnIntent);
    }

    /*
    ** Loads a cache file and merges it with the current cacheMap, then deletes the file.
    */
    public final void requestLoad(String filename) {
        // filename must not be null. An empty name is ignored.
        if (filename.length() <= 0) return;

        // Check to see if the filename is in our NOT FOUND list.
        // If it is, then skip this.
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            boolean notFound = false;

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            // Names marked as not found by an earlier merge load are skipped.
            if (!notFound) {

                // filename is the name to LOAD. If it's already the same name as the current file, don't load it again. 
                if (!filename.equals(currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.talrodex.music.insurance.extra.FILENAME", filename);
                    // MERGE_AND_DELETE routes the result to the merge branch of
                    // AudioCacheLoaderReceiver, which folds it into the current map and deletes
                    // the file. loadingFileName is not set here, so this load never blocks
                    // loadFile.
                    loadIntent.putExtra("com.talrodex.music.insurance.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.ERROR");
        returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE", message);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.FILE", filename);
        broadcastManager.sendBroadcast(returnIntent);
    }

    public final void switchCache(String filename) {
        // Sets the current cache. This switches to an
        // entirely separate cache file instead of merging it.
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;
            // With no current name yet, the existing in-memory entries are merged into the new
            // cache. Otherwise the current cache is registered and saved under its own name first,
            // and then replaced without merging.
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentCache(filename, true);
                return;
            }
            // Registering first means the map can be found by name even if it was never registered
            // before.
            registerCache(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // Load the new one
        setCurrentCache(filename, false);
    }

    final boolean isPending(String uri_) {
        return (pendingDownloads != null && uri_ != null && pendingDownloads.contains(uri_));
    }

    public final boolean downloadFile(String uri_) {
        // Uses the current cache name
        return download(uri_, false, false, null);
    }

    public final void cancelDownload(String uri_) {
        // Cancels the specified download if it is in the queue
        if (cacheMap != null) {
            if (uri_ != null && uri_.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(uri_);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.talrodex.music.insurance.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", uri_);
                    intent.putExtra("com.talrodex.music.insurance.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.talrodex.music.insurance.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /*
    ** Deletes the cached file for the given URI and clears its pinned flag.
    */
    public final boolean deleteCache(String uri_) {

        // Returns true as soon as the URI has a cache entry. The delete itself finishes later and
        // reports through a DELETED or ERROR broadcast. If the file is already gone, the entry is
        // reset at once.
        if (cacheMap != null && uri_ != null && uri_.length() > 0) {

            // Deleting a local file needs the cache's storage, not the network.
            if (NetworkState.isCacheAllowed()) {
                if (cacheMap.isCached(uri_)) {
                    String localPath = cacheMap.getCachePath(uri_);
                    if (localPath != null && localPath.length() > 0) {
                        if (new java.io.File(localPath).exists()) {
                            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        // This runs after the asynchronous delete. The entry stays
                                        // in the map, unpinned and READY.
                                        cacheMap.setPinned(uri_, false);
                                        cacheMap.setState(uri_, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri_, localPath);
                                    }
                                    else {
                                        broadcastErrorMessage(uri_, getString(R.string.unable_to_delete_file, localPath));
                                    }
                                }
                            }).execute(new String[] {localPath});
                        }
                        else {
                            // File was already deleted. Mark it as not pinned.
                            cacheMap.setPinned(uri_, false);
                            cacheMap.setState(uri_, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri_) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(uri_);
        }
        // With no map, as after onDestroy, lookups fall back to empty defaults.
        return CacheItem.empty();
    }

    public final boolean containsEntry(String uri_) {
        if (cacheMap != null) {
            return cacheMap.containsEntry(uri_);
        }
        return false;
    }

    public final boolean isCached(String uri_) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri_);
        }
        return false;
    }

    public final String getCachePath(String uri_) {
        // Returns the local path to the file.
        if (cacheMap != null) {
            return cacheMap.getCachePath(uri_);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.LOADED");
        returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(returnIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.CANCELLED");
        returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra("com.talrodex.music.insurance.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(returnIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before anything broadcasts, because every broadcast helper uses it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The builder's "audio_cache" id
        // refers to this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The EMPTY sentinel is replaced as well, so the callback below is never installed on it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(removalCallback);
        }

        cacheMap.statusCallback = statusListener;

        // Register the broadcast receivers if needed
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talrodex.music.insurance.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talrodex.music.insurance.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talrodex.music.insurance.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talrodex.music.insurance.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talrodex.music.insurance.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talrodex.music.insurance.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight name keeps startSaver and the saver receiver from
                // matching a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talrodex.music.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.talrodex.music.insurance.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talrodex.music.insurance.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resetting the in-flight name keeps loadFile and the loader receiver from
                // matching a stale name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.talrodex.music.insurance.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.talrodex.music.insurance.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.talrodex.music.insurance.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Destroy the BroadcastReceivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save below, so this instance never sees
            // that save's result.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if we haven't saved it yet
        saveIfChanged();

        // The callbacks are detached because the map can stay reachable through the static
        // registry after this service is gone.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.removalCallback = null;
        }
        // From here on, every public accessor falls back to its no-map default.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only brings the service up; there is nothing more to do.
        if (action.equals("com.talrodex.music.insurance.AudioCache.action.START")) {

        }

        else if (action.equals("com.talrodex.music.insurance.AudioCache.action.SAVE_CACHE")) {
            // This is called whenever the cache has changed and needs to be saved.
            String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
            // A missing or empty name falls back to the current cache. If both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // Without ONLY_IF_CHANGED the cache is saved unconditionally.
            if (!intent.getBooleanExtra("com.talrodex.music.insurance.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        }

        else if (action.equals("com.talrodex.music.insurance.AudioCache.action.LOAD_CACHE")) {
            String filenameToLoad = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");

            if ((filenameToLoad == null || filenameToLoad.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filenameToLoad = currentFileName;
            }

            // Load the specified cache file.
            loadFile(filenameToLoad);
        }

        else if (action.equals("com.talrodex.music.insurance.AudioCache.action.SET_ITEM")) {
            // Not handled.
        }

        else if (action.equals("com.talrodex.music.insurance.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talrodex.music.insurance.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.talrodex.music.insurance.AudioCache.action.DELETE")) {
            String cacheToDelete = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
            deleteCache(cacheToDelete);
        }

        // Don't restart the service after it has been killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean currentCache = false;
            String action = intent.getAction();
            // The cache name carried by the result decides whether it belongs to the current
            // cache. A result for another cache is still handled when its URI is already an entry
            // in the current map.
            String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                currentCache = true;
            }                

            if ("com.talrodex.music.insurance.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //  A file is downloading.
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
                if (uri_ != null && uri_.length() > 0) {

                    // Not current AudioCacheMap, not in the list of known files. This may not belong to our app at all.
                    if (currentCache || cacheMap.containsEntry(uri_)) {

                        String localPath = intent.getStringExtra("com.talrodex.music.insurance.extra.TO_PATH");

                        cacheMap.setState(uri_, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending makes the completion handlers treat this
                        // download as one of ours. The set keeps only one entry per URI.
                        addPending(uri_);

                        // Broadcast that the download has started.
                        Intent returnIntent = new Intent();
                        returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.DOWNLOADING");
                        returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", uri_);
                        returnIntent.putExtra("com.talrodex.music.insurance.extra.TO_PATH", localPath);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                }
            }

            if ("com.talrodex.music.insurance.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //  A file has finished downloading.
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
                if (uri_ != null && uri_.length() > 0) {

                    // Not in the current AudioCacheMap and not in the list of known files. This may not belong to us at all.
                    if (currentCache || cacheMap.containsEntry(uri_)) {

                        String localPath = intent.getStringExtra("com.talrodex.music.insurance.extra.TO_PATH");

                        // Mark the downloaded item as pinned
                        cacheMap.setPinned(uri_, true);
                        cacheMap.setState(uri_, CacheItem.CacheState.DOWNLOADED);

                        // Start a pending intent to play the file
                        if (intent.getBooleanExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false)) {
                            // Autoplay can also fire from AudioCacheUpdaterReceiver, which gets
                            // these same extras copied onto the updater request.
                            PendingIntent playIntent = intent.getParcelableExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // The autoplay intent was cancelled; ignore it.
                                }
                            }
                        }

                        // Remove it from the pending downloads.
                        boolean inList = (currentCache || isPending(uri_));
                        // inList must be read before this removal, because isPending returns false
                        // once the URI is gone. Reading it later would leave activeDownloads too
                        // high.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri_);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri_, localPath);
                        if (inList) {
                            // Leave the foreground once no downloads remain.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true /* removeNotification */);
                            }
                        }
                    }

                    // If this isn't the current cache, 
                    if (!currentCache) {
                        // update the AudioCacheMap for that file with the new status of DOWNLOADED
                        String localPath = intent.getStringExtra("com.talrodex.music.insurance.extra.TO_PATH");
                        // Without a cache name, URI and path there is nothing to record for the
                        // other cache, so the result stops here.
                        if (filename == null || filename.length() <= 0 || uri_ == null || uri_.length() <= 0 || localPath == null || localPath.length() <= 0) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.talrodex.music.insurance.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. This lets AudioCacheUpdaterReceiver start playback
                            // once the other cache has been updated.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.talrodex.music.insurance.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.talrodex.music.insurance.extra.KEY", uri_);
                        updaterIntent.putExtra("com.talrodex.music.insurance.extra.PATH", localPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.talrodex.music.insurance.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
                if (uri_ != null && uri_.length() > 0) {

                    // Not in the current AudioCacheMap and not in the list of known files. This may not belong to us at all.
                    if (currentCache || cacheMap.containsEntry(uri_)) {

                        long progressBytes = intent.getLongExtra("com.talrodex.music.insurance.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.talrodex.music.insurance.extra.TOTAL_BYTES", 0);

                        String localPath = intent.getStringExtra("com.talrodex.music.insurance.extra.TO_PATH");

                        // Show just the filename - chop off the path
                        String simpleFilename = "";
                        if (localPath != null) {
                            simpleFilename = localPath;
                            // For example, "/music/cache/track.mp3" becomes "track.mp3". A
                            // backslash is looked for only when there is no slash. With neither,
                            // the whole path is shown.
                            int index = simpleFilename.lastIndexOf('/');
                            if (index < 0) index = simpleFilename.lastIndexOf('\\');
                            if (index >= 0) {
                                // The pre-increment skips the separator itself.
                                simpleFilename = simpleFilename.substring(++index);
                            }
                        }

                        // Show the progress in the notification bar
                        Notification notification = getNotificationBuilder().setContentText(simpleFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, /*indeterminate=*/false).build();
                        // This uses the same id as startForeground in download, so it updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.talrodex.music.insurance.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A download was cancelled
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
                if (uri_ != null && uri_.length() > 0) {

                    // Not in the current AudioCacheMap and not in the list of known files. This does not belong to us at all.
                    if (currentCache || cacheMap.containsEntry(uri_)) {
                        // The state is recorded for any known URI, but the counters change only
                        // for downloads this service owns.
                        cacheMap.setState(uri_, CacheItem.CacheState.CANCELLED);
                        if (!currentCache && !isPending(uri_)) {
                            // This doesn't belong to us. Ignore it.
                            return;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri_);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave the foreground once no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            }

            if ("com.talrodex.music.insurance.FileDownloader.broadcast.ERROR".equals(action)) {
                // A download failed
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
                if (uri_ != null && uri_.length() > 0) {

                    // Not in the current AudioCacheMap and not in the list of known files. This does not belong to us at all.
                    if (currentCache || cacheMap.containsEntry(uri_)) {

                        // Mark it as an error
                        cacheMap.setState(uri_, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri_, errorMessage);
                        } else {
                            // Without a message, an ERROR broadcast with an empty FILE extra is
                            // sent.
                            broadcastError();
                        }

                        if (!currentCache && !isPending(uri_)) {
                            // This doesn't belong to us. Ignore it.
                            return;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri_);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave the foreground once no downloads remain.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talrodex.music.insurance.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.KEY");
                if (uri_ != null && uri_.length() > 0) {
                    String localPath = intent.getStringExtra("com.talrodex.music.insurance.extra.PATH");

                    // Autoplay for downloads that belonged to another cache fires once the updater
                    // has recorded them.
                    if (intent.getBooleanExtra("com.talrodex.music.insurance.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.talrodex.music.insurance.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay intent was cancelled; ignore it.
                            }
                        }
                    }

                    // It was in the list of downloading items... so remove it from there. 
                    if (isPending(uri_)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri_);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast on both branches. Only a pending download
                        // adjusts activeDownloads.
                        broadcastDownloaded(uri_, localPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true /* removeNotification */);
                        }
                    }
                    else {
                        broadcastDownloaded(uri_, localPath);
                    }
                }
            }

            else if ("com.talrodex.music.insurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.KEY");
                // Cancelled or failed updates release the counter only for pending downloads.
                // Nothing is broadcast to the app.
                if (uri_ != null && uri_.length() > 0 && isPending(uri_)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri_);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            }

            else if ("com.talrodex.music.insurance.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri_ = intent.getStringExtra("com.talrodex.music.insurance.extra.KEY");
                if (uri_ != null && uri_.length() > 0 && isPending(uri_)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri_);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true /* removeNotification */);
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talrodex.music.insurance.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                // Results for any name other than the save in flight are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. CANCELLED and ERROR leave the
                    // changes pending for the next saveIfChanged.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast as finished if we're waiting for this file
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.talrodex.music.insurance.AudioCache.broadcast.SAVED");
                    returnIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra("com.talrodex.music.insurance.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(returnIntent);

                    savingFileName = "";

                    // If we requested to load another file, load it now.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadFile already clears pendingLoadFileName when the names match. This
                        // reset only matters when loadFile returned early.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            else if ("com.talrodex.music.insurance.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Broadcast as finished if we're waiting for this file
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // If we requested to load another file, load it now.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            else if ("com.talrodex.music.insurance.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Broadcast as finished if we're waiting for this file
                    broadcastError();
                    savingFileName = "";

                    // If we requested to load another file, load it now.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.talrodex.music.insurance.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    if (intent.getBooleanExtra("com.talrodex.music.insurance.extra.MERGE_AND_DELETE", false)) {

                        boolean success = false;
                        // Get the cache map that we just loaded. This is now a separate copy that is not used anywhere. 
                        // Merge it with our current cacheMap.
                        if (filename != null && filename.length() > 0 && cacheMaps != null) {
                            // Don't merge into our current cache.
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap otherCache = getCacheMap(filename);
                                if (otherCache != null) {

                                    // Merge our current cache into the loaded one and make it current
                                    AudioCacheMap newMap = otherCache;
                                    if (newMap != null) {
                                        newMap.removalCallback = removalCallback;
                                        newMap.statusCallback = statusListener;
                                        if (newMap != cacheMap && cacheMap != null) {
                                            // Entries of the current map are merged into the
                                            // loaded map, which then becomes current. It is
                                            // registered under the current name, not under the
                                            // name of the file that was loaded.
                                            newMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = newMap;
                                        registerCache(currentFileName, cacheMap);
                                    }

                                    // Delete the loaded file
                                    File file = getFileStreamPath(filename);
                                    // The loaded file is deleted in the background, and the
                                    // outcome of that delete is ignored.
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {

                                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        }).execute(new String[]{path});
                                    }

                                    // Mark the data as NOT FOUND so we don't attempt to load it again
                                    markNotFound(AudioCacheService.this, filename);

                                    // Remove file name from our cache
                                    if (filename != null && filename.length() > 0) {
                                        // The loaded name is dropped from the registry, so
                                        // getCacheMap no longer returns the merged map under it.
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // The merged entries are new content, so they are marked as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    else {
                        // A plain load is applied only when it is still for the current name. A
                        // result for a name that was switched away from is dropped.
                        if (filename != null && filename.equals(currentFileName)) {
                            // Load the new cache and merge it with the old one
                            setCurrentCache(filename, true);
                            if (filename != null && filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                        else if (filename != null && filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }

            else if ("com.talrodex.music.insurance.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Broadcast as finished if we're waiting for this file
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // Error if the file wasn't found
            else if ("com.talrodex.music.insurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                // For a merge load, a missing file is recorded so that requestLoad skips the name
                // from then on. No error reaches the app.
                if (intent.getBooleanExtra("com.talrodex.music.insurance.extra.MERGE_AND_DELETE", false)) {
                    // Mark the data as NOT FOUND so we don't attempt to load it again
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // For a plain load, only the load in flight produces an error. Clearing the
                    // name allows the same file to be loaded again.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            else if ("com.talrodex.music.insurance.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talrodex.music.insurance.extra.FILENAME");
                // Merge loads that fail set no not-found mark, so a later requestLoad may try the
                // same name again.
                if (intent.getBooleanExtra("com.talrodex.music.insurance.extra.MERGE_AND_DELETE", false)) {
                    // Don't do anything.
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
