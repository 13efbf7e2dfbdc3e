/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long Toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487200$19 implements Runnable {
	final Audio487200 audio;

	Audio487200$19(Audio487200 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast
				.makeText(
						audio,
						com.ZennoNix.R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
				.show();
	}

}
