/*
 * Shows dialog 2 with only the item's title and description, clearing every other trackInfo field.
 */
package com.ZennoNix;

final class Audio487200$18 implements Runnable {
	final Audio487200 audio;
	final AudioItem item;

	Audio487200$18(Audio487200 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio487200.access$5300(audio);
		// Unlike the TrackInfoListener version, access$5500 runs before the fields are filled and
		// before access$5100.
		Audio487200.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription =
				item.description;
		Audio487200.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
