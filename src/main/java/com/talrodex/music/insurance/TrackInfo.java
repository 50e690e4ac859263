// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    static TrackInfo empty() { return EMPTY; }
    String getSongTitle() { return ""; }
}
