/*
 * Removes dialog 3 and reports that track info could not be fetched through a toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487201$19
  implements Runnable
{
  final Audio487201 activity;

  Audio487201$19(Audio487201 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
