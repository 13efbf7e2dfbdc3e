/*
 * When track info arrives for one AudioItem, removes dialog 3 and clears the views, takes title
 * and description from the item and artist, album and year from the info, using empty strings when
 * info is null, then binds the views, shows the panel and opens dialog 2; the fields must be set
 * before bindTrackInfoViews.
 */
package com.ZennoNix;

final class Audio487377$17 implements TrackInfoListener {
    final /* synthetic */ Audio487377 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio487377$17(final Audio487377 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        this.this$0.m_trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.m_trackInfoArtist = info.artist;
            this.this$0.m_trackInfoAlbum = info.album;
            this.this$0.m_trackInfoYear = info.year;
        } else {
            this.this$0.m_trackInfoArtist = "";
            this.this$0.m_trackInfoAlbum = "";
            this.this$0.m_trackInfoYear = "";
        }
        this.this$0.m_trackInfoShoutcast = "";
        this.this$0.m_trackInfoDescription = this.val$item.description;
        this.this$0.bindTrackInfoViews();
        this.this$0.m_showingTrackInfo = true;
        this.this$0.showTrackInfoPanel();
        this.this$0.showDialog(2);
    }
}
