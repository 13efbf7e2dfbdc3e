/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ZennoNix;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audio487366 outer;

	TrackInfoErrorRunnable(Audio487366 a)
	{
		outer = a;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
