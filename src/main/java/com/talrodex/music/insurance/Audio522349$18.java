/*
 * Shows track info for an item when no metadata is available: it closes dialog 3, fills only the
 * title and description, and opens dialog 2.
 */
package com.talrodex.music.insurance;

final class Audio522349$18 implements Runnable {
    final Audio522349 owner;
    final AudioItem item;
    
    Audio522349$18(final Audio522349 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // The views are cleared before the fields are set, whereas the metadata callback clears
        // them after prepareTrackInfoView.
        this.owner.clearTrackInfoViews();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
