package com.talrodex.music.insurance;

final class Audio520360$17
implements MetadataListener {
    final Audio520360 this$0;
    final AudioItem val$item;

    Audio520360$17(Audio520360 audio520360, AudioItem audioItem) {
        this.this$0 = audio520360;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(Metadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens dialog 2, with artist, album and year blanked rather than left
        // over from an earlier track.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoViews();
        this.this$0.showDialog(2);
    }
}
