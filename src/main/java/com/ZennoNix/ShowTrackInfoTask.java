package com.ZennoNix;

final class ShowTrackInfoTask implements Runnable {

    final Audio487360 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio487360 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio487360.access$5300(owner);
        Audio487360.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio487360.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
