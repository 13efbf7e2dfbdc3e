/*
 * Fills the track info fields on audio from a loaded TrackInfo, then refreshes the views and shows
 * dialog 2. It prepares the dialog only after the fields are set.
 */
package com.ZennoNix;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem		item;
    final Audio487197	audio;
    
    TrackInfoCallback( final Audio487197 audio, final AudioItem item ) { super(); this.audio = audio; this.item = item; }

    @Override
    public final void onTrackInfoLoaded( final TrackInfo trackInfo ) {
		audio.removeDialog( 3 );
		audio.hideTrackInfoLoading();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with the item's title and description and blank
		// artist, album and year.
		if( trackInfo != null ) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog( 2 );
    }
}
