/*
 * Runnable that shows the track-info dialog for one item without looked-up data. The title and
 * description come from the item. Artist, album, year and shoutcast are blanked.
 */
package com.ZennoNix;

final class Audio487374$18 implements Runnable {
    final Audio487374 audio;
    final AudioItem item;

    Audio487374$18(Audio487374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio487374.access$5300(audio);
        // Here access$5500 runs before the fields are filled, whereas Audio487374$17 calls it
        // after showingTrackInfo is set.
        Audio487374.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487374.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
