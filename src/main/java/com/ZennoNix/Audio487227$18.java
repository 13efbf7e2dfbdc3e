package com.ZennoNix;

/**
 * Shows track info with no fetched data: title and description come from the AudioItem, all other
 * fields are cleared.
 */
final class ShowTrackInfoRunnable
implements Runnable {

	final Audio487227 owner;
	final AudioItem audioItem;

	ShowTrackInfoRunnable(Audio487227 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	/**
	 * Sets the track info data from the audio item alone and shows
	 * the track info dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeAllTrackInfoViews();
		owner.showTrackInfoInLogs();
		owner.trackInfoTitle = this.audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.audioItem.description;
		owner.updateCurrentTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
