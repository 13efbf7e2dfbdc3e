/*
 * Fills the same Audio487172 track-info fields without any TrackInfo result. Only title and
 * description come from the item, and the rest are cleared before dialog 2 replaces dialog 3.
 */
package com.ZennoNix;

final class Audio487172$18 implements Runnable {
    final Audio487172 audio;
    final AudioItem item;


    Audio487172$18(final Audio487172 audio, final AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio487172.access$5300(audio);
        Audio487172.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487172.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
