/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487198$19 implements Runnable {
	final Audio487198 outer;

	Audio487198$19(Audio487198 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
