/*
 * Closes dialog 3 on the owner and shows a toast with the unable_to_get_track_info string.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487196$19
    implements Runnable
{
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio487196 owner;
    
    Audio487196$19(Audio487196 this$0)
    {
        super();
        owner = this$0;
    }
}
