/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description;
 * the artist, album, year and shoutcast fields are set to empty strings.
 */
package com.talrodex.music.insurance;

final class Audio520360$18
implements Runnable {
    final Audio520360 audio;
    final AudioItem item;

    Audio520360$18(Audio520360 audio520360, AudioItem audioItem) {
        this.audio = audio520360;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Here the views are cleared before the fields are filled and the view is prepared.
        this.audio.clearTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.prepareTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
