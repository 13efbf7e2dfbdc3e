/*
 * Fills the owner's track-info fields from the item and the looked-up TrackInfo, then refreshes
 * the views and shows dialog 2.
 */
package com.ZennoNix;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio487189 owner;

    final AudioItem item;

    TrackInfoCallback(Audio487189 o, AudioItem i) {
        super();
        owner = o;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {

        // Dialog 3 is removed and the refresh progress hidden before the result is shown.
        owner.removeDialog(3);
        Audio487189.hideRefreshProgress(owner);

        owner.trackInfoTitle = item.title;

        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description.
        if (t != null) {
            owner.trackInfoArtist = t.artist;
            owner.trackInfoAlbum = t.album;
            owner.trackInfoYear = t.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        // Views are updated from the fields just set, then the layout is reset and dialog 2 shown.
        Audio487189.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        Audio487189.resetTrackInfoLayout(owner);
        owner.showDialog(2);
    }
}
