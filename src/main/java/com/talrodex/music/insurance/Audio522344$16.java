package com.talrodex.music.insurance;

/**
 * Listener for one RemoteInfoTask, bound to the item it was started for.
 */
final class Audio522344$16 implements RemoteInfoTask.ResultListener {
    final Audio522344 audio;
    final AudioItem item;

    Audio522344$16(Audio522344 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a missing or unparsable status page keeps the address in lastBadHtml. Every other
        // failure code is ignored.
        if (code == RemoteInfoTask.ERROR_NO_STATUS_PAGE || code == RemoteInfoTask.ERROR_UNPARSABLE) {
            this.audio.lastBadHtml = url;
        }
    }
}
