/*
 * Runs queued downloads one at a time on the IntentService worker thread and reports each stage as
 * a local broadcast carrying the starting Intent's extras. onHandleIntent reads the source URI,
 * target path and options, and downloadFile holds a Wi-Fi lock while FileFetcher writes the file.
 * FileFetcher reports progress to a DownloadCallback, which sends PROGRESS broadcasts.
 * onStartCommand handles CANCEL actions on the main thread before they reach the queue. It matches
 * them against the volatile fromUri and timestamp of the running download, then sets cancelled
 * here and in the current callback, whose onProgress hands that flag back to FileFetcher.
 */
package com.talrodex.music.insurance;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that downloads a file from a URI to a local path in the background.
 * Progress, completion, errors and cancellation are reported as local broadcasts
 * that carry the extras of the starting Intent.
 */
public class FileDownloader extends IntentService {
   /**
    * These three are written on the worker thread and read by onStartCommand on the main thread,
    * hence volatile.
    */
   private volatile String fromUri;
   private volatile long timestamp;
   private volatile boolean cancelled;

   LocalBroadcastManager broadcastManager;
   /**
    * A new callback is created for each download, so a cancel marks only the fetch currently
    * running.
    */
   DownloadCallback downloadCallback;

   public FileDownloader() {
      super("FileDownloader");
   }

   /**
    * Returns the target file on success or when an existing file is kept. Returns null for a
    * missing URI or path, or after an IOException, which is broadcast as ERROR first.
    */
   private File downloadFile(String fromUri, String toFile, String userAgent, Collection<String> badMimeTypes, boolean overwrite, Intent originalIntent) {
      if (fromUri == null || toFile == null) return null;
      File file = new File(toFile);
      if (file.isDirectory()) {
         // The name is derived from the URL alone, for example a URL ending in track.mp3 saves as
         // track.mp3 inside the directory.
         String filename = URLUtil.guessFileName(fromUri, null, null);
         if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
         file = new File(file, filename);
      }
      // The fetch is skipped and the existing file is returned, so onHandleIntent still broadcasts
      // DOWNLOADED for it.
      if (!overwrite && file.exists()) return file;
      WifiManager.WifiLock lockWifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
      try {
         if (lockWifi != null) {
            // With reference counting off, the single release in the finally block frees the lock.
            lockWifi.setReferenceCounted(false);
            // If acquiring fails, the error is only logged and the download goes ahead without the
            // lock.
            try { lockWifi.acquire(); } catch (UnsupportedOperationException error) { error.printStackTrace(); }
         }
         String path = file.getAbsolutePath();
         Intent intent = new Intent();
         intent.setAction("com.talrodex.music.insurance.FileDownloader.broadcast.DOWNLOADING");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The original extras go in first, so the FROM_URI and TO_PATH put below overwrite them
         // with the resolved values.
         if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
         intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", fromUri);
         intent.putExtra("com.talrodex.music.insurance.extra.TO_PATH", path);
         broadcastManager.sendBroadcast(intent);
         // The callback gets its own copy of the starting Intent to take extras from in every
         // PROGRESS broadcast.
         downloadCallback = new DownloadCallback(fromUri, new Intent(originalIntent));
         FileFetcher.fetch(fromUri, file, userAgent, badMimeTypes, downloadCallback);
      } catch (IOException error) {
         error.printStackTrace();
         broadcastError(fromUri, error.getMessage(), originalIntent);
         return null;
      } finally {
         // Runs after success, an IOException or an unchecked exception alike, so the lock is
         // never kept after this method.
         if (lockWifi != null && lockWifi.isHeld()) lockWifi.release();
      }
      return file;
   }

   private void broadcastCancelled(String fromUri, Intent originalIntent) {
      Intent intent = new Intent();
      intent.setAction("com.talrodex.music.insurance.FileDownloader.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
      intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", fromUri);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String fromUri, String error, Intent originalIntent) {
      Intent intent = new Intent();
      intent.setAction("com.talrodex.music.insurance.FileDownloader.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
      intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", fromUri);
      intent.putExtra("com.talrodex.music.insurance.extra.ERROR_MESSAGE", error);
      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      cancelled = true;
      if (downloadCallback != null) downloadCallback.cancelled = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Stored in fields so that onStartCommand can compare a later cancel request against this
      // download.
      fromUri = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
      timestamp = intent.getLongExtra("com.talrodex.music.insurance.extra.TIMESTAMP", 0L);
      String toPath = intent.getStringExtra("com.talrodex.music.insurance.extra.TO_PATH");
      String userAgent = intent.getStringExtra("com.talrodex.music.insurance.extra.ACCEPT_HEADER");
      ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.talrodex.music.insurance.extra.UNACCEPTABLE_MIME_TYPES");
      // Without the extra, an existing file is replaced.
      boolean overwrite = intent.getBooleanExtra("com.talrodex.music.insurance.extra.OVERWRITE", true);
      if (fromUri == null || toPath == null) {
         broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
         return;
      }
      File result = downloadFile(fromUri, toPath, userAgent, badMimeTypes, overwrite, intent);
      // Checked before the result, so a cancelled download reports CANCELLED even if a file came
      // back.
      if (cancelled) {
         broadcastCancelled(fromUri, intent);
         return;
      }
      if (result != null) {
         String url = fromUri;
         String path = result.getAbsolutePath();
         Intent bundle = new Intent();
         bundle.setAction("com.talrodex.music.insurance.FileDownloader.broadcast.DOWNLOADED");
         bundle.addCategory(Intent.CATEGORY_DEFAULT);
         if (intent != null) bundle.putExtras(intent.getExtras());
         bundle.putExtra("com.talrodex.music.insurance.extra.FROM_URI", url);
         bundle.putExtra("com.talrodex.music.insurance.extra.TO_PATH", path);
         broadcastManager.sendBroadcast(bundle);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (action != null && action.equals("com.talrodex.music.insurance.FileDownloader.action.CANCEL")) {
            String fromUri = intent.getStringExtra("com.talrodex.music.insurance.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.talrodex.music.insurance.extra.TIMESTAMP", 0L);
            // A cancel request older than the running download is ignored
            boolean cancelResult = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);
            // A cancel without a URI stops whatever is running; otherwise the URI must equal the
            // current one and pass the timestamp check.
            if (fromUri == null || (cancelResult && fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
               cancelled = true;
               if (downloadCallback != null) downloadCallback.cancelled = true;
               broadcastCancelled(this.fromUri, intent);
               stopSelf();
            }
            // A CANCEL is not queued as a download, which would report an error for its URI.
            return START_NOT_STICKY;
         }
      }
      // Any other Intent is queued normally and later reaches onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

   private final class DownloadCallback implements FileFetcher.FetchListener {
      private long totalBytes;
      private String fromUri;
      private Intent originalIntent;
      boolean cancelled;

      DownloadCallback(String fromUri, Intent originalIntent) {
         this.fromUri = fromUri;
         this.originalIntent = originalIntent;
      }

      @Override
      public final int getBufferSize() {
         // Takes 5% of the total with a floor of 2097152 bytes. A total of 104857600 gives
         // 5242880, and a total of 0, before setTotalBytes is called, gives 2097152.
         return Math.max((int) (totalBytes * 0.05), 2097152);
      }

      @Override
      public final boolean onProgress(long progressBytes) {
         if (!cancelled) {
            String url = fromUri;
            long total = totalBytes;
            Intent originalIntent = this.originalIntent;
            Intent intent = new Intent();
            intent.setAction("com.talrodex.music.insurance.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.talrodex.music.insurance.extra.FROM_URI", url);
            intent.putExtra("com.talrodex.music.insurance.extra.PROGRESS_BYTES", progressBytes);
            intent.putExtra("com.talrodex.music.insurance.extra.TOTAL_BYTES", total);
            broadcastManager.sendBroadcast(intent);
         }
         return cancelled;
      }

      @Override
      public final void setTotalBytes(long totalBytes) {
         // Until FileFetcher calls this, PROGRESS broadcasts report a TOTAL_BYTES of 0.
         this.totalBytes = totalBytes;
      }
   }
}
