/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left blank, then opens dialog 2.
 */
package com.ZennoNix;

final class Audio302838$18 implements Runnable {
	final Audio302838 owner;
	final AudioItem item;

	Audio302838$18(Audio302838 audio302838, AudioItem item) {
		owner = audio302838;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio302838.access$5300(owner);
		// Unlike the listener path, access$5500 runs here before the fields are set.
		Audio302838.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio302838.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
