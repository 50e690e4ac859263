package com.talrodex.music.insurance;

final class Audio520360$16
implements RemoteInfoTask.ResultListener {
    final Audio520360 audio;
    final AudioItem item;

    Audio520360$16(Audio520360 audio520360, AudioItem audioItem) {
        this.audio = audio520360;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 keep the error text in lastBadHtml; every other code is dropped.
        if (n != -3 && n != -1) {
            return;
        }
        this.audio.lastBadHtml = string;
    }
}
