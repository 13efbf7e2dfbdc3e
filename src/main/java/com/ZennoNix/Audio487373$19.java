/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.ZennoNix;

import android.widget.Toast;

// Referenced classes of package com.ZennoNix:
//            Audio487373

final class Audio487373$19 implements Runnable {
	final Audio487373 this$0;

	Audio487373$19(Audio487373 audio487373) {
		this$0 = audio487373;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
