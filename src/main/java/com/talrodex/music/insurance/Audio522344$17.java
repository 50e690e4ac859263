/*
 * Callback for an item's metadata: it closes dialog 3, fills the track-info fields of its
 * Audio522344 from the metadata and the item, and shows dialog 2.
 */
package com.talrodex.music.insurance;

final class Audio522344$17 implements MetadataListener {
    final Audio522344 audio;
    final AudioItem item;

    Audio522344$17(Audio522344 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            // Without metadata, artist, album and year fall back to empty strings, while title and
            // description still come from the item.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoViews();
        this.audio.showDialog(2);
    }
}
