package com.ZennoNix;

final class Audio487206$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio487206 audio;

	Audio487206$17(Audio487206 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		// With no info, the fields are cleared so a previous track's values do not show. All
		// fields are set before updateTrackInfoFields reads them.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
