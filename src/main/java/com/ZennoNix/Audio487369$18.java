/*
 * Runnable that shows track info for one item with only its title and description, clearing the
 * other fields, after closing dialog 3 and cancelling pending messages.
 */
package com.ZennoNix;

final class Audio487369$18 implements Runnable {
	final Audio487369 audio;
	final AudioItem item;

	Audio487369$18(Audio487369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeTrackInfoHandlerMgs();
		audio.cancelInactivityHandlerMgs();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showTrackInfo2();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
