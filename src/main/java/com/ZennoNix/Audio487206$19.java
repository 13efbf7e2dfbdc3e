package com.ZennoNix;

import android.widget.Toast;

final class Audio487206$19 implements Runnable {
	final Audio487206 audio;

	Audio487206$19(Audio487206 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast in place of the track info.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
