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
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the failure string in lastBadHtml. Every other failure code is
        // ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
