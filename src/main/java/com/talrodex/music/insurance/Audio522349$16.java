package com.talrodex.music.insurance;

/**
 * Result callback for one item's remote lookup. Only a missing or unparsable status page keeps
 * the address.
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
    public final void onError(final String url, final int code) {
        if (code == RemoteInfoTask.ERROR_NO_STATUS_PAGE || code == RemoteInfoTask.ERROR_UNPARSABLE) {
            this.owner.lastBadHtml = url;
        }
    }
}
