package com.ZennoNix;

import android.widget.Toast;

final class LoadFailureToast implements Runnable {

    final Audio487360 owner;

    LoadFailureToast(Audio487360 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
