package com.talrodex.music.insurance;

final class Audio520360$16
implements RemoteInfoTask.ResultListener {
    final Audio520360 this$0;
    final AudioItem val$item;

    Audio520360$16(Audio520360 audio520360, AudioItem audioItem) {
        this.this$0 = audio520360;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        Audio520360.access$3300(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onRemoteError(String string, int n) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; every other code is dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = string;
    }
}
