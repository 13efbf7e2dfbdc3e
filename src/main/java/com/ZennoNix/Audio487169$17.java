/*
 * When track info arrives, closes dialog 3 and fills the outer object's trackInfo fields from the
 * item and the result, then shows dialog 2.
 */
package com.ZennoNix;

final class Audio487169$17 implements TrackInfoListener {
	final Audio487169 outer;
	final AudioItem item;

	Audio487169$17(Audio487169 audio, AudioItem aitem) {
		outer = audio;
		item = aitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		outer.removeDialog(3);
        Audio487169.access$5300(outer);
        outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked rather than
		// kept from an earlier track.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear=trackInfo.year;
		}
		else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
		}
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio487169.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio487169.access$5500(outer);
        outer.showDialog(2);
	}
}
