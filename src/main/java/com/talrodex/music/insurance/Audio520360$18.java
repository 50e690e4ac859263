package com.talrodex.music.insurance;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and Shoutcast are
 * cleared.
 */
final class Audio520360$18
implements Runnable {
    final Audio520360 this$0;
    final AudioItem val$item;

    Audio520360$18(Audio520360 audio520360, AudioItem audioItem) {
        this.this$0 = audio520360;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.clearTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
