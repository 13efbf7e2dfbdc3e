/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487369$19 implements Runnable {
	final Audio487369 audio;

	Audio487369$19(Audio487369 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
