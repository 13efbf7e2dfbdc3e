/*
 * Forwards fetched metadata to the owner for display, and on error keeps the failing response for
 * two specific codes.
 */
package com.ZennoNix;

final class MetadataFetchListener implements MetadataFetchTask.FetchListener {

    final Audio487189 owner;

    final AudioItem item;

    MetadataFetchListener(Audio487189 o, AudioItem i) {
        super();
        owner = o;
        item = i;
    }

    @Override
    public final void onFetched(TrackMetadata m) {
        owner.showTrackInfo(item, m);
    }

    @Override
    public final void onError(String h, int code) {
        // Only codes -3 and -1 store the first argument in owner.lastBadHtml; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = h;
        }
    }
}
