package com.ZennoNix;

final class Audio487209$17 implements TrackInfoListener {
	final Audio487209 activity;
	final AudioItem item;

	Audio487209$17(Audio487209 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.removeSpbInFrame();
		activity.trackTitle = item.title;
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The fields must be set before this view setup reads them.
		activity.setupTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showSpbInFrame();
		activity.showDialog(2);
	}
}
