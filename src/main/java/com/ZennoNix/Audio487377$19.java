/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487377$19 implements Runnable {
    final /* synthetic */ Audio487377 this$0;

    Audio487377$19(final Audio487377 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
