/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487169$19 implements Runnable {
	final Audio487169 outer;

	Audio487169$19(Audio487169 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
