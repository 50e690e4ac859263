// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

class RemoteInfoDownloadTask extends android.os.AsyncTask<String, Void, TrackInfo> implements CoverLoadTask {
    RemoteInfoDownloadTask(CoverLoadTask.CoverDownloadCallback callback) { }
    protected TrackInfo doInBackground(String... args) { return null; }
}
