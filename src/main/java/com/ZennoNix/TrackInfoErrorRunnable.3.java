package com.ZennoNix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio487348 outer;

    TrackInfoErrorRunnable( Audio487348 outer ) {
    	this.outer = outer;
	}

	/**
	 * Only the progress dialog is dismissed. The track info dialog is not opened.
	 */
	public final void run() {
		//
		// Show an error message; dismiss progress dialog
		//
		outer.removeDialog( 3 );
		Toast.makeText
			( outer, 
				  R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
			.show();
	}
}
