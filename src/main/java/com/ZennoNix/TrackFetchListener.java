/*
 * Passes a fetched TrackInfo together with its AudioItem to Audio487387.showTrackInfo; onResponse
 * ignores pages sent with any other code, so lastHtml keeps the earlier page.
 */
package com.ZennoNix;

/**
 * Receives fetched track info and keeps the page returned with status -1 or -3.
 */
final class TrackFetchListener implements TrackInfoFetcher.Listener {
    private final AudioItem item;
    private final Audio487387 owner;

    TrackFetchListener(Audio487387 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(final TrackInfo result) {
        Audio487387.showTrackInfo(owner, item, result);
    }

    @Override
    public void onResponse(final String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastHtml = html;
        }
    }
}
