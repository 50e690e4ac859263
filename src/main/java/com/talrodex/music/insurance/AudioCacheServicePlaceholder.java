// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

class AudioCacheService extends Service {
    public IBinder onBind(Intent intent) { return null; }
    void switchCache(String f) { }
    void requestLoad(String f) { }
    String getCachePath(String u) { return u; }
    boolean containsEntry(String u) { return false; }
    CacheItem getCacheItem(String u) { return null; }
    void setPinned(String u, boolean p) { }
    void setStatus(String u, CacheItem.CacheState s) { }
    boolean downloadFile(String u) { return false; }
    boolean download(String u, boolean o, boolean a, PendingIntent i) { return false; }
    void cancelDownload(String u) { }
    void setProgress2(String u, int p) { }
    boolean deleteCache(String u) { return false; }
}
