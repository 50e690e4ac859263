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
	 * Only a missing or unparsable status page stores the address. Other codes leave lastBadHtml
	 * unchanged.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
			case RemoteInfoTask.ERROR_NO_STATUS_PAGE:
			case RemoteInfoTask.ERROR_UNPARSABLE:
				audio.lastBadHtml = url;
				break;
		}
	}
}
