package com.talrodex.music.insurance;

/** Runnable that shows the track info dialog for an item without metadata.
 */
final class Audio522346$18 implements Runnable {
	private final Audio522346 audio;
	
	private final AudioItem item;
	
	Audio522346$18(Audio522346 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the metadata listener, with artist, album and year always
		// empty. Here the views are cleared before the fields are set.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
