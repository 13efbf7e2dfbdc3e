/*
 * Fills the owner's track fields when track info arrives and shows dialog 2. Title and description
 * always come from the item; artist, album and year come from trackInfo, or are blank when it is
 * null.
 */
package com.ZennoNix;

/**
 * Track information callback.
 */
final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio487210 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio487210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio487210.resetTrackInfo(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) {			
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio487210.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the dialog is prepared after the fields and views are set.
		Audio487210.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

}
