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
    public final void onError(String url, int code) {
        // Only a missing or unparsable status page keeps the address in lastBadHtml; every other
        // code is dropped.
        if (code != RemoteInfoTask.ERROR_NO_STATUS_PAGE && code != RemoteInfoTask.ERROR_UNPARSABLE) {
            return;
        }
        this.audio.lastBadHtml = url;
    }
}
