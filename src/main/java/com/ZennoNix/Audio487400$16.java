/*
 * Routes the result of a metadata fetch for one captured item back to its Audio487400 owner.
 */
package com.ZennoNix;

// Anonymous listener for MetadataFetchTask
final class Audio487400$16 implements MetadataFetchTask.FetchListener {
    final Audio487400 this$0;
    final AudioItem val$item;

    Audio487400$16(Audio487400 audio487400, AudioItem audioitem) {
        this$0 = audio487400;
        val$item = audioitem;
    }

    @Override
    public final void onFetched(final TrackMetadata metadata) {
        Audio487400.access$3300(this$0, val$item, metadata);
    }

    @Override
    public final void onFetchError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 store the returned HTML on the owner; other codes leave the earlier
        // value unchanged.
        if (errorCode == -3 || errorCode == -1) this$0.lastBadHtml = lastBadHtml;
    }
}
