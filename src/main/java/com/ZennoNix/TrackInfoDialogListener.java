package com.ZennoNix;

final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio487360 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio487360 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio487360.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio487360.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio487360.access$5500(owner);
        owner.showDialog(2);
    }
}
