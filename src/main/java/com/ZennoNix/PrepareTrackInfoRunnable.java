/*
 * Shows the track info dialog for an item from its own title and description only. It removes
 * dialog 3, hides the loading view, blanks artist, album, year and shoutcast, refreshes the views
 * and shows dialog 2.
 */
package com.ZennoNix;

final class PrepareTrackInfoRunnable implements Runnable {
    final AudioItem		item;
    final Audio487197	audio;
    
    PrepareTrackInfoRunnable( final Audio487197 audio, final AudioItem item ) { super(); this.audio = audio; this.item = item; }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        audio.removeDialog( 3 );
        audio.hideTrackInfoLoading();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
