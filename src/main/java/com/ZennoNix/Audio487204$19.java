/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast, where 1 is
 * Toast.LENGTH_LONG.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487204$19
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio487204$19(Audio487204 audio487204)
	{
		activity = audio487204;
	}

	final Audio487204 activity;
}
