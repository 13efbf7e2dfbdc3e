/*
 * Fills the owner's track info when details load: the title and description come from the
 * AudioItem, and the artist, album and year come from the result, or are blank when the result is
 * null. It then refreshes the text and shows dialog 2 in place of dialog 3. Unlike
 * ShowTrackInfoRunnable, it resets the track info state only after the fields are set.
 */
package com.ZennoNix;

/**
 * Shows the loaded track details
 */
final class TrackInfoLoadedListener implements TrackDetailsListener {
    private final AudioItem item;
    private final Audio487387 owner;

    TrackInfoLoadedListener(Audio487387 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onDetailsLoaded(final TrackDetails result) {
        owner.removeDialog(3);
        Audio487387.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio487387.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audio487387.resetTrackInfoState(owner);
        owner.showDialog(2);
    }
}
