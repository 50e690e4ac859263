package com.talrodex.music.insurance;

final class AudioItemDownloadCallback
  implements RemoteInfoTask.ResultListener
{
  final Audio522339 activity;
  final AudioItem item;

  AudioItemDownloadCallback(Audio522339 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int error)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors leave it
    // untouched.
    if ((error == -3) || (error == -1))
      this.activity.lastBadHtml = html;
  }
}
