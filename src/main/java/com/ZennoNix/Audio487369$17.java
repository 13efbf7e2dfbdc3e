/*
 * Track info callback that closes dialog 3, cancels pending handler messages, fills the track info
 * fields from the item and the returned info, and opens dialog 2.
 */
package com.ZennoNix;

final class Audio487369$17 implements TrackInfoListener {
	final Audio487369 audio;
	final AudioItem item;

	Audio487369$17(Audio487369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.removeTrackInfoHandlerMgs();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// A null info sets artist, album and year to empty strings, so no values from an
			// earlier track remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfo2();
		audio.showingTrackInfo = true;
		audio.cancelInactivityHandlerMgs();
		audio.showDialog(2);
	}
}
