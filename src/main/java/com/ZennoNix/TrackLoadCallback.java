package com.ZennoNix;

final class TrackLoadCallback implements TrackLoader.ResultListener {

    final Audio487360 owner;
    final AudioItem item;

    TrackLoadCallback(Audio487360 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audio487360.access$3300(owner,
                                item,
                                loadResult);

    }

    /**
     * Only error codes -1 and -3 keep the returned html on the owner. Every other code is ignored.
     */
    @Override
    public final void onError(String html, int loaderError) {
        switch (loaderError) {

            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;

            default:
        }
    }
}
