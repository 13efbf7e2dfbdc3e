/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info message
 * as a toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487374$19 implements Runnable {
    final Audio487374 audio;

    Audio487374$19(Audio487374 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
