package com.ZennoNix;

/**
 * Receives, on the main thread, the tags that an {@link AssetMetadataTask} or an
 * {@link HtmlFetchTask} read; null when the file's tags could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
