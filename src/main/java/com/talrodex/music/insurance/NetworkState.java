// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

class NetworkState {
    static boolean isDownloadAllowed() { return false; }
    static boolean isPlaybackAllowed() { return false; }
}
