package com.ZennoNix;

final class Audio487383$16 implements MetadataFetchTask.FetchListener {
    final Audio487383 this$0;
    final AudioItem val$item;

    Audio487383$16(Audio487383 this$0, AudioItem item) {
        super();
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onFetched(TrackMetadata result) {
        // The item captured at construction is passed with the result.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String jsonData, int errorCode) {
        // Only codes -3 and -1 keep jsonData in lastHtml; every other code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastHtml = jsonData;
        }
    }
}
