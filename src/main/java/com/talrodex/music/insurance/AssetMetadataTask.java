// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

class AssetMetadataTask extends android.os.AsyncTask<android.content.res.AssetFileDescriptor, Void, TrackInfo> implements CoverLoadTask {
    AssetMetadataTask(CoverLoadTask.CoverDownloadCallback callback) { }
    protected TrackInfo doInBackground(android.content.res.AssetFileDescriptor... args) { return null; }
}
