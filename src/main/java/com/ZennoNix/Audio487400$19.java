/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; unlike the other
 * track-info paths, it opens no dialog.
 */
package com.ZennoNix;

import android.widget.Toast;

// After no track info Runnable
final class Audio487400$19 implements Runnable {
    final Audio487400 this$0;

    Audio487400$19(Audio487400 audio487400) {
        this$0 = audio487400;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
