/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3.
 */
package com.ZennoNix;

final class Audio487198$18 implements Runnable {
	final Audio487198 outer;
	final AudioItem item;

	Audio487198$18(Audio487198 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio487198.clearTrackInfo(outer);
		// Here the state reset runs before the fields are filled, unlike the track-info listener,
		// which resets after the fields are set.
		Audio487198.resetTrackInfoState(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio487198.updateTrackInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
