package com.ZennoNix;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
    final Audio487212 owner;

    ErrorToastTask(Audio487212 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only removes dialog 3. Progress tasks and the progress dialog are left as they are.
        owner.removeDialog(3);

        // Tell the user the track info couldn't be loaded
        Toast.makeText(                    
            owner,
            R.string.unable_to_get_track_info,
            1).show();  
    }
}
