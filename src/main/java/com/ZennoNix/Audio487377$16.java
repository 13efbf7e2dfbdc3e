/*
 * Listens for the metadata fetch of one AudioItem: a result goes with that item to showTrackInfo2,
 * and an error keeps its HTML in m_lastBadHtml only for chunk numbers -3 and -1.
 */
package com.ZennoNix;

final class Audio487377$16 implements MetadataFetchTask.FetchListener {
    final /* synthetic */ Audio487377 this$0;

    final /* synthetic */ AudioItem val$item;

    Audio487377$16(final Audio487377 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        this.this$0.showTrackInfo2(this.val$item, metadata);
    }

    @Override
    public final void onError(final String html, final int chunkNum) {
        if (chunkNum == -3 || chunkNum == -1) {
            this.this$0.m_lastBadHtml = html;
        }
    }
}
