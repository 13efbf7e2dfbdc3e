/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained, using audio
 * as the context.
 */
package com.ZennoNix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio487197	audio;
    
    TrackInfoErrorRunnable( final Audio487197 audio ) { super(); this.audio = audio; }
	
    @Override
    public final void run() {
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
