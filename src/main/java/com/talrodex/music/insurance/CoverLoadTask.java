// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

interface CoverLoadTask {
    boolean cancel(boolean interrupt);
    interface CoverDownloadCallback { void onCoverDownloaded(TrackInfo info); }
}
