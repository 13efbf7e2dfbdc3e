package com.ZennoNix;

final class ClearTrackInfoTask implements Runnable {
    final Audio487212 owner;
    final AudioItem item;

    ClearTrackInfoTask(Audio487212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() { 
        // Remove the waiting dialog and clear its tasks
        owner.removeDialog(3);
        owner.clearProgressTasks();
    
        // Set the track metadata
        owner.dismissProgressDialog();
        // Blanks every fetched field, as TrackInfoCallback does for a null result, so nothing from
        // a previous track remains in the info dialog.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
    
        // Apply the track info to the view
        owner.applyTrackInfoToView();
    
        // Show the track info
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
