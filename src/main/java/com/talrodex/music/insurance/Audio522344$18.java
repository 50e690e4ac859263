/*
 * Runnable that shows dialog 2 for an item whose only details are its title and description.
 */
package com.talrodex.music.insurance;

final class Audio522344$18 implements Runnable {
    final Audio522344 audio;
    final AudioItem item;

    Audio522344$18(Audio522344 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.clearTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings.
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
