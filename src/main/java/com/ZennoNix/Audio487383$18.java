package com.ZennoNix;

final class Audio487383$18 implements Runnable {
    final Audio487383 this$0;
    final AudioItem val$item;

    Audio487383$18(Audio487383 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    /**
     * Same display as the loaded case, but with no track info, so only title and description are
     * filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Called here before the fields are set, unlike the loaded case, which calls it after.
        Audio487383.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
