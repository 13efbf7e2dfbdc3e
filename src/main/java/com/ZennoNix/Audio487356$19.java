/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487356$19 implements Runnable {
final Audio487356 activity;

Audio487356$19(Audio487356 activity)
{
	this.activity = activity;
}


	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}

}
