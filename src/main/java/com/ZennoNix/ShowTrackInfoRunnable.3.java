/*
 * Runnable that fills the owner's track info from the AudioItem alone, blanking the artist, album,
 * year and Shoutcast fields, then refreshes the text and replaces dialog 3 with dialog 2. The
 * clear and reset calls run first, so details from an earlier track do not remain.
 */
package com.ZennoNix;

/**
 * Shows track title and description to the user
 */
final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Audio487387 owner;

    ShowTrackInfoRunnable(Audio487387 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audio487387.clearTrackInfo(owner);
        Audio487387.resetTrackInfoState(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio487387.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
