/*
 * Passes the result of one track's metadata fetch to its owner, which shows it; certain failures
 * only keep the returned HTML.
 */
package com.ZennoNix;

/**
 * Callback for when a track's metadata has been loaded
 */
final class TrackLoadCallback implements MetadataFetchTask.FetchListener {
    final Audio487212 owner;
    final AudioItem item;

    TrackLoadCallback(Audio487212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int status) {
        // Only statuses -3 and -1 store the HTML in lastBadHtml; any other failure does nothing,
        // so an earlier stored value stays.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
