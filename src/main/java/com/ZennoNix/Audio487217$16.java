/*
 * Relays a metadata fetch for one AudioItem back to the Audio487217 that started it.
 */
package com.ZennoNix;

final class Audio487217$16 implements MetadataFetchTask.FetchListener {
    final Audio487217 this$0;
    final AudioItem item;

    Audio487217$16(Audio487217 audio, AudioItem audio_item) {
        this.this$0 = audio;
        this.item = audio_item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata track) {
        Audio487217.showTrackInfo(this.this$0, this.item, track);
    }

    @Override
    public final void onError(String tags, int errorCode) {
        // Only codes -3 and -1 keep the tags string in lastBadHtml; any other error is dropped.
        if (errorCode == -3 || errorCode == -1)
            this.this$0.lastBadHtml = tags;
    }
}
