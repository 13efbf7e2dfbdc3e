/*
 * Fills the outer screen's track-info fields for one item from a track-info callback, then closes
 * dialog 3 and shows dialog 2.
 */
package com.ZennoNix;

final class Audio487198$17 implements TrackInfoListener {
	final Audio487198 outer;
	final AudioItem item;

	Audio487198$17(Audio487198 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio487198.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The text is rebuilt only once every field is assigned.
		Audio487198.updateTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Audio487198.resetTrackInfoState(outer);
		outer.showDialog(2);
	}
}
