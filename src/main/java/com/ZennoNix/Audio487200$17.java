/*
 * Handles player track info for one AudioItem. It removes dialog 3, fills the audio object's
 * trackInfo fields from the item and the player's info, then shows dialog 2.
 */
package com.ZennoNix;

final class Audio487200$17 implements
		TrackInfoListener {
	final Audio487200 audio;
	final AudioItem item;
	Audio487200$17(Audio487200 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo playerTrackInfo) {
		audio.removeDialog(3);
		Audio487200.access$5300(audio);

		audio.trackInfoTitle =
				item.title;
		// A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
		// track are not kept.
		if (playerTrackInfo != null) {
			audio.trackInfoArtist =
					playerTrackInfo.artist;
			audio.trackInfoAlbum =
					playerTrackInfo.album;
			audio.trackInfoYear =
					playerTrackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// trackInfoShoutcast is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =
				item.description;

		Audio487200.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio487200.access$5500(audio);
		audio.showDialog(2);
	}

}
