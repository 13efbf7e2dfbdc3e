package com.ZennoNix;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
    final Audio487212 owner;

    ErrorToastTask(Audio487212 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Remove the waiting dialog, clear its tasks and dismiss the progress dialog
        owner.removeDialog(3);
        owner.clearProgressTasks();
        owner.dismissProgressDialog();

        // Tell the user the track info couldn't be loaded
        Toast.makeText(                    
            owner,
            R.string.unable_to_get_track_info,
            1).show();  
    }
}
