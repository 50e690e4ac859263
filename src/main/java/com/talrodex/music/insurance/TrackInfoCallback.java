/*
 * When metadata arrives, removes dialog 3 and opens dialog 2 on Audio522339. The title and
 * description come from the AudioItem, and artist, album and year come from the metadata, or are
 * empty strings when it is null.
 */
package com.talrodex.music.insurance;

final class TrackInfoCallback
  implements MetadataListener
{
  final Audio522339 activity;
  final AudioItem item;

  TrackInfoCallback(Audio522339 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(Metadata mData)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (mData != null)
    {
      this.activity.trackInfoArtist = mData.artist;
      this.activity.trackInfoAlbum = mData.album;
      this.activity.trackInfoYear = mData.year;
    }
    else
    {
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.prepareTrackInfoView();
    this.activity.showingTrackInfo = true;
    // The views are cleared here, after prepareTrackInfoView, whereas ShowTrackDialogRunnable
    // clears them before setting the fields.
    this.activity.clearTrackInfoViews();
    this.activity.showDialog(2);
  }
}
