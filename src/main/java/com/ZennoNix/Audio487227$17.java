package com.ZennoNix;

final class TrackInfoReadyListener
implements TrackInfoListener {

	final Audio487227 owner;
	final AudioItem audioItem;

	TrackInfoReadyListener(Audio487227 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/**
	 * Fills the track info fields, using empty values when no
	 * {@link TrackInfo} is available, and shows the track info dialog.
	 */
	@Override
	public final void onTrackInfoReady(TrackInfo trackInfo) {
		// Dialog 3 and old track info views are cleared before the fields are refilled and dialog
		// 2 is shown.
		owner.removeDialog(3);
		owner.removeAllTrackInfoViews();
		owner.trackInfoTitle = this.audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings keep a missing TrackInfo from leaving the previous track's artist,
			// album and year in place.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.audioItem.description;
		owner.updateCurrentTrackInfo();
		owner.showingTrackInfo = true;
		owner.showTrackInfoInLogs();
		owner.showDialog(2);
	}

}
