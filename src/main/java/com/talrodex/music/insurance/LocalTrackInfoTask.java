// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

class LocalTrackInfoTask extends android.os.AsyncTask<String, Void, TrackInfo> implements CoverLoadTask {
    LocalTrackInfoTask(CoverLoadTask.CoverDownloadCallback callback) { }
    protected TrackInfo doInBackground(String... args) { return null; }
}
