/*
 * Runnable for the Audio487387 activity that removes dialog 3 and shows a toast saying track info
 * could not be fetched.
 */
package com.ZennoNix;

import android.widget.Toast;

/**
 * Shows track info error
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    private final Audio487387 owner;

    ShowTrackInfoErrorRunnable(Audio487387 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
