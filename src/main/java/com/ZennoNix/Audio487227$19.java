package com.ZennoNix;

import android.widget.Toast;

final class UnableToGetInfoRunnable
implements Runnable {

	final Audio487227 owner;

	UnableToGetInfoRunnable(Audio487227 owner) {
		this.owner = owner;
	}

	/**
	 * Removes the wait dialog and shows the "unable to get track info"
	 * message as a {@link Toast}.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before a long toast reports that no track info could be got.
		owner.removeDialog(3);
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
