/*
 * Replaces dialog 3 with the unable_to_get_track_info string shown as a long toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487172$19 implements Runnable {
    final Audio487172 audio;

    Audio487172$19(final Audio487172 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
