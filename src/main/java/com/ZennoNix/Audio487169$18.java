/*
 * Shows the track info dialog for one AudioItem with only its title and description. Artist,
 * album, year and shoutcast are blanked; dialog 3 is closed first and dialog 2 is opened last.
 */
package com.ZennoNix;

final class Audio487169$18 implements Runnable {
	final Audio487169 outer;
	final AudioItem item;

	Audio487169$18(Audio487169 audio, AudioItem aitem) {
		outer = audio;
		item = aitem;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Audio487169.access$5300(outer);
        Audio487169.access$5500(outer);
		outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        Audio487169.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
