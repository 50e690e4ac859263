/*
 * Handles metadata loaded for one item: it closes dialog 3, fills the owner's track-info fields
 * from the item and the metadata, and then opens dialog 2 to show them.
 */
package com.talrodex.music.insurance;

final class Audio522349$17 implements MetadataListener {
    final Audio522349 owner;
    final AudioItem item;
    
    Audio522349$17(final Audio522349 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final Metadata metadata) {
        // Dialog 3 is removed before the fields are reset and refilled, and dialog 2 is shown only
        // after the view is prepared.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null metadata result still shows the dialog, with artist, album and year blank and the
        // item's title and description filled in.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.prepareTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoViews();
        this.owner.showDialog(2);
    }
}
