/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio302838$19 implements Runnable {
	final Audio302838 owner;

	Audio302838$19(Audio302838 audio302838) {
		owner = audio302838;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
