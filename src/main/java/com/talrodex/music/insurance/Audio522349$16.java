package com.talrodex.music.insurance;

/**
 * Result callback for one item's remote lookup. Only error codes -3 and -1 keep the error text.
 */
final class Audio522349$16 implements RemoteInfoTask.ResultListener {
    final Audio522349 owner;
    final AudioItem item;
    
    Audio522349$16(final Audio522349 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
