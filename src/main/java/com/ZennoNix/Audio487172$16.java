/*
 * Receives the outcome of a metadata fetch for one AudioItem on behalf of an Audio487172. A
 * successful result is handed to Audio487172.access$3300 together with the item.
 */
package com.ZennoNix;

final class Audio487172$16 implements MetadataFetchTask.FetchListener {
    final Audio487172 audio;
    final AudioItem item;


    Audio487172$16(final Audio487172 audio, final AudioItem item) {
        this.audio = audio;
        this.item  = item;
    }


    @Override
    public final void onMetadataFetched(final TrackMetadata metadata) {
        Audio487172.access$3300(audio, item, metadata);
    }

    @Override
    public final void onFetchError(final String lastBadHtml, final int exception) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        if (exception == -3 ||
            exception == -1)
            audio.lastBadHtml = lastBadHtml;
    }

}
