/*
 * Handles the metadata result for one audio item: it removes dialog 3, resets the activity's
 * track-info fields, fills them from the item and the metadata, and then shows dialog 2.
 */
package com.talrodex.music.insurance;

final class Audio520360$17
implements MetadataListener {
    final Audio520360 audio;
    final AudioItem item;

    Audio520360$17(Audio520360 audio520360, AudioItem audioItem) {
        this.audio = audio520360;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // When the metadata is null, the artist, album and year are set to empty strings.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoView();
        // The flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoViews();
        this.audio.showDialog(2);
    }
}
