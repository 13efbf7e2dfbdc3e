package com.ZennoNix;

/**
 * Callback for when the basic track info has been loaded.
 * Fills in the track metadata and shows the info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio487212 owner;
    final AudioItem item;

    TrackInfoCallback(Audio487212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Remove the waiting dialog and clear its tasks
        owner.removeDialog(3);
        owner.clearProgressTasks();

        // Cache the track metadata for the info dialog
        owner.trackTitle = item.title;
        // With a null result, artist, album and year are blanked so that values from a previous
        // track don't remain.
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear = result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared, whatever the result.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;

        // Apply the track info to the view
        owner.applyTrackInfoToView();

        // Show the track info, after dismissing the
        // progress dialog
        owner.showingTrackInfo = true;
        // The progress dialog is dismissed before showDialog(2) is called.
        owner.dismissProgressDialog();
        owner.showDialog(2);
    }
}
