/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched, without changing
 * any track-info fields.
 */
package com.ZennoNix;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
    implements Runnable
{

    UnableToGetTrackInfoTask(Audio487154 a_track)
    {
        this.activity = a_track;
    }
    final Audio487154 activity;

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
