/*
 * Removes dialog 3 on Audio522339 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.talrodex.music.insurance;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio522339 activity;

  TrackInfoErrorRunnable(Audio522339 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
