/*
 * Fills the activity's track info fields for one item from loaded metadata, then shows dialog 2;
 * the item supplies the title and description, and dialog 3 is removed first.
 */
package com.talrodex.music.insurance;

/** Metadata listener that fills in and shows the track info dialog for an item.
 */
final class Audio522346$17 implements MetadataListener {
	private final Audio522346 audio;
	
	private final AudioItem item;
	
	Audio522346$17(Audio522346 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(Metadata metadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoView();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoViews();
		audio.showDialog(2);
	}
}
