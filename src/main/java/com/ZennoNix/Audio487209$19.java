/*
 * Runnable for Audio487209 that closes dialog 3 and shows a long toast saying the track info was
 * unavailable.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487209$19 implements Runnable {
	final Audio487209 activity;

	Audio487209$19(Audio487209 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
