/*
 * When track info arrives for one captured item, removes dialog 3, fills the owner's track-info
 * fields from the item and the result, and then shows dialog 2.
 */
package com.ZennoNix;

// Anonymous track info listener
final class Audio487400$17 implements TrackInfoListener {
    final Audio487400 this$0;
    final AudioItem val$item;

    Audio487400$17(Audio487400 audio487400, AudioItem audioitem) {
        this$0 = audio487400;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio487400.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with artist, album and genre left empty, so only
        // the title and file name come through.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoGenre = trackInfo.genre;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        // The comment is cleared on both branches, whatever the result holds.
        this$0.trackInfoComment = "";
        this$0.trackInfoFileName = val$item.fileName;
        Audio487400.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio487400.access$5500(this$0);
        this$0.showDialog(2);
    }
}
