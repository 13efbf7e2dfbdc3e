/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487217$19
implements Runnable {
    final Audio487217 this$0;

    Audio487217$19(Audio487217 audio487217) {
        this.this$0 = audio487217;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
