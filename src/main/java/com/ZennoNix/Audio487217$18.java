/*
 * Runnable that shows dialog 2 for an item without fetched details: only the item's title and
 * description are set, and the other track fields are blank.
 */
package com.ZennoNix;

final class Audio487217$18
implements Runnable {
    final Audio487217 this$0;
    final AudioItem val$item;

    Audio487217$18(Audio487217 audio487217, AudioItem audioItem) {
        this.this$0 = audio487217;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio487217.clearTrackInfo(this.this$0);
        Audio487217.resetTrackInfoViews(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Views are refreshed after every field is set, so they show the new values before
        // showDialog(2).
        Audio487217.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
