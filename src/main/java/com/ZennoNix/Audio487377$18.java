/*
 * Shows the track-info display for one AudioItem with only its title and description: removes
 * dialog 3, clears the views, shows the panel, blanks artist, album, year and shoutcast, binds the
 * views and opens dialog 2.
 */
package com.ZennoNix;

final class Audio487377$18 implements Runnable {
    final /* synthetic */ Audio487377 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio487377$18(final Audio487377 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        this.this$0.showTrackInfoPanel();
        this.this$0.m_trackInfoTitle = this.val$item.title;
        this.this$0.m_trackInfoArtist = "";
        this.this$0.m_trackInfoAlbum = "";
        this.this$0.m_trackInfoYear = "";
        this.this$0.m_trackInfoShoutcast = "";
        this.this$0.m_trackInfoDescription = this.val$item.description;
        this.this$0.bindTrackInfoViews();
        this.this$0.m_showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
