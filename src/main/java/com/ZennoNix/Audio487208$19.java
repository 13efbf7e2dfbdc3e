/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ZennoNix;

import android.widget.Toast;

final class Audio487208$19
  implements Runnable
{
  final Audio487208 audio;

  Audio487208$19(Audio487208 paramAudio487208) {
    this.audio = paramAudio487208;
  }
  
  @Override
  public final void run()
  {
	  
	  this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
