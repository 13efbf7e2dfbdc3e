/*
 * Fetch listener bound to one Audio487374 and one AudioItem. Loaded metadata goes to access$3300
 * with the item. On failure codes -3 or -1, the message is kept in lastBadHtml.
 */
package com.ZennoNix;

final class Audio487374$16 implements MetadataFetcher.FetchListener {
    final Audio487374 audio;
    final AudioItem item;

    Audio487374$16(Audio487374 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
	@Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        Audio487374.access$3300(audio, item, trackMetadata);
    }

    @Override
    public final void onFailed(String s, int statusCode) {
        if (statusCode == -3 || statusCode == -1)
            audio.lastBadHtml = s;
    }
}
