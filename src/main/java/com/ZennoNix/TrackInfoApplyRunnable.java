package com.ZennoNix;

final class TrackInfoApplyRunnable implements Runnable {

	final AudioItem replacementItem;

	final Audio487348 outer;

    TrackInfoApplyRunnable( Audio487348 outer, AudioItem replacementItem ) {
    	this.outer = outer;
		this.replacementItem = replacementItem;
	}

	/**
	 * Shows the same dialog as a successful lookup, with only title and description. Here the
	 * dialog is prepared first, and refreshTrackInfoViews then fills in the values.
	 */
	public final void run() {
		//
		// Show current selected title; dismiss progress dialog
		//
		outer.removeDialog( 3 );
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = replacementItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = replacementItem.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
