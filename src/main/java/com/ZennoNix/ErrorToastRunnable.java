/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message on the owner.
 */
package com.ZennoNix;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    final Audio487189 owner;

    ErrorToastRunnable(Audio487189 o) {
        super();
        owner = o;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
