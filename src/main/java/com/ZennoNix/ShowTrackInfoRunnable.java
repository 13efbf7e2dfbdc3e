/*
 * Removes dialog 3, resets and prepares the owner's track info state, fills in the item's title
 * and description with every other field blank, refreshes the views, marks the info as showing and
 * shows dialog 2.
 */
package com.ZennoNix;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio487210 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio487210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio487210.resetTrackInfo(owner);
		Audio487210.prepareTrackInfoDialog(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio487210.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
