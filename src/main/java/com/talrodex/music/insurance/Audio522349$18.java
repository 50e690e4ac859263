package com.talrodex.music.insurance;

final class Audio522349$18 implements Runnable {
    final Audio522349 owner;
    final AudioItem item;
    
    Audio522349$18(final Audio522349 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Fallback that shows dialog 2 with only the item's title and description; every other field
     * is blanked so nothing from an earlier track remains.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio522349.access$5300(this.owner);
        Audio522349.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio522349.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
