package com.ZennoNix;

final class Audio487206$18 implements Runnable {
	final AudioItem item;
	final Audio487206 audio;

	Audio487206$18(Audio487206 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.refreshTrackInfoDialog();
		// Shows dialog 2 with only title and description. Other fields are cleared so an earlier
		// track's values do not show.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
