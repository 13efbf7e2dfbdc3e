/*
 * Runnable for Audio487209 that closes dialog 3, resets the spb frame, fills in the track info
 * with only the item's title and description, and then shows dialog 2.
 */
package com.ZennoNix;

final class Audio487209$18 implements Runnable {
	final Audio487209 activity;
	final AudioItem item;

	Audio487209$18(Audio487209 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.removeSpbInFrame();
		activity.showSpbInFrame();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.setupTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
