/*
 * Track-info listener for one item. It removes dialog 3 and fills the activity's trackInfo fields
 * from the looked-up TrackInfo. It then sets showingTrackInfo and shows dialog 2.
 */
package com.ZennoNix;

final class Audio487374$17 implements TrackInfoListener {
    final Audio487374 audio;
    final AudioItem item;

    Audio487374$17(Audio487374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio487374.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year; the title,
        // description and empty shoutcast field come from the item either way.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio487374.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio487374.access$5500(audio);
        audio.showDialog(2);
    }
}
