/*
 * Fills the track info fields of Audio522339 from the AudioItem's title and description, blanks
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.talrodex.music.insurance;

final class ShowTrackDialogRunnable
  implements Runnable
{
  final Audio522339 activity;
  final AudioItem item;

  ShowTrackDialogRunnable(Audio522339 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.clearTrackInfoViews();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.prepareTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
