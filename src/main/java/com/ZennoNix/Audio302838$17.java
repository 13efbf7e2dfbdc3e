/*
 * Fills the owner's track-info fields once info arrives, then removes dialog 3, marks the info as
 * showing and opens dialog 2.
 */
package com.ZennoNix;

final class Audio302838$17 implements TrackInfoListener {
	final Audio302838 owner;
	final AudioItem item;

	Audio302838$17(Audio302838 audio302838, AudioItem item) {
		owner = audio302838;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		Audio302838.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of failing; title and description come
		// from the item either way.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio302838.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio302838.access$5500(owner);
		owner.showDialog(2);
	}
}
