package com.talrodex.music.insurance;

/** Result listener that shows the fetched track info for an item.
 */
final class Audio522346$16 implements RemoteInfoTask.ResultListener {
	private final Audio522346 audio;
	
	private final AudioItem item;
	
	Audio522346$16(Audio522346 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo metadata) {
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * Only codes -3 and -1 store the text. Other codes leave lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String html, int extraArg) {
		// Only the codes -3 and -1 keep the returned text
		switch (extraArg) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;
		}
	}
}
