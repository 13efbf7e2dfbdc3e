package com.ZennoNix;

import android.widget.Toast;

final class Audio487383$19 implements Runnable {
    final Audio487383 this$0;

    Audio487383$19(Audio487383 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; only dialog 3 is removed and no info dialog is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
