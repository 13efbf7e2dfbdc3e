/*
 * Fills the track-info fields of an Audio487172 from a TrackInfo result for one AudioItem, then
 * removes dialog 3 and shows dialog 2. Title and description always come from the item, while
 * artist, album and year come from the result.
 */
package com.ZennoNix;

final class Audio487172$17 implements TrackInfoListener {
    final Audio487172 audio;
    final AudioItem item;


    Audio487172$17(final Audio487172 audio, final AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }


    @Override
    public final void onTrackInfoReceived(final TrackInfo info) {
        audio.removeDialog(3);
        Audio487172.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result clears artist, album and year so they don't keep values from an earlier
        // track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio487172.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio487172.access$5500(audio);
        audio.showDialog(2);
    }

}
