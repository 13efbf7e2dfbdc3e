package com.ZennoNix;

final class Audio487383$17 implements TrackInfoListener {
    final Audio487383 this$0;
    final AudioItem val$item;

    Audio487383$17(Audio487383 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed on every outcome before anything else is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo clears artist, album and year so no values from a prior track remain.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // All fields are set first because the views are filled from them; dialog 2 is shown last.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        Audio487383.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
