/*
 * Hands the outcome of a track fetch for one audio item back to the activity that started it,
 * passing successful metadata on together with that item.
 */
package com.ZennoNix;

final class TrackInfoFetchListener
    implements TrackLoader.FetchListener
{

    TrackInfoFetchListener(Audio487154 a_track, AudioItem a_item)
    {
        this.activity = a_track;
        this.item = a_item;
    }
    final Audio487154 activity;
    final AudioItem item;

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        Audio487154.access$3300(this.activity, item, trackMetadata);
    }

    @Override
    public final void onError(String htmlPage, int statusCode)
    {
        // Only codes -3 and -1 keep the page in lastBadHtml; every other error is ignored.
        if (statusCode == -3 || statusCode == -1)
        {
            this.activity.lastBadHtml = htmlPage;
        }
    }
}
