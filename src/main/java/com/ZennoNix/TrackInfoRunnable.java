/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and the
 * shoutcast field, after removing dialog 3 and hiding the refresh progress.
 */
package com.ZennoNix;

final class TrackInfoRunnable implements Runnable {

    final Audio487189 owner;

    final AudioItem item;

    TrackInfoRunnable(Audio487189 o, AudioItem i) {
        super();
        owner = o;
        item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio487189.hideRefreshProgress(owner);

        // Here the layout is reset before the fields are filled and the views updated, then the
        // dialog is shown.
        Audio487189.resetTrackInfoLayout(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Audio487189.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
