package com.ZennoNix;

final class TrackInfoApplyCallback implements com.ZennoNix.TrackInfoListener {

	final AudioItem replacementItem;

	final Audio487348 outer;

    TrackInfoApplyCallback( Audio487348 outer, AudioItem replacementItem ) {
    	this.outer = outer;
		this.replacementItem = replacementItem;
	}

	/**
	 * A null trackInfo still opens the dialog, with blank artist, album and year. Title and
	 * description always come from replacementItem. Fields are filled before the dialog is
	 * prepared and shown.
	 */
	@Override
	public final void onTrackInfoLoaded( com.ZennoNix.TrackInfo trackInfo ) {
		//
		// Show loaded track information; dismiss progress dialog
		//
		outer.removeDialog( 3 );
		outer.clearTrackInfo();
		outer.trackInfoTitle = replacementItem.title;
		if( trackInfo != null ) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = replacementItem.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog( 2 );
	}
}
