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
  public final void onError(String url, int code)
  {
    // Only a missing or unparsable status page keeps the address in lastBadHtml; other errors
    // leave it untouched.
    if ((code == RemoteInfoTask.ERROR_NO_STATUS_PAGE) || (code == RemoteInfoTask.ERROR_UNPARSABLE))
      this.activity.lastBadHtml = url;
  }
}
