/*
 * Fills the owner's track fields from a loaded TrackInfo plus the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.ZennoNix;

final class Audio487217$17
implements TrackInfoListener {
    final Audio487217 this$0;
    final AudioItem val$item;

    Audio487217$17(Audio487217 audio487217, AudioItem audioItem) {
        this.this$0 = audio487217;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio487217.clearTrackInfo(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo is allowed: artist, album and year become empty strings instead.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackInfo holds.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Audio487217.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio487217.resetTrackInfoViews(this.this$0);
        this.this$0.showDialog(2);
    }
}
