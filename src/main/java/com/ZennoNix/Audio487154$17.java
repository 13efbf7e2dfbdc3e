/*
 * Fills the activity's track-info fields for one item from a looked-up result, then removes dialog
 * 3 and shows dialog 2 with the showingTrackInfo flag set.
 */
package com.ZennoNix;

final class TrackInfoLoadedListener
    implements TrackInfoListener
{

    TrackInfoLoadedListener(Audio487154 a_track, AudioItem a_item)
    {
        this.activity = a_track;
        this.item = a_item;
    }
    final Audio487154 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this.activity.removeDialog(3);
        Audio487154.access$5300(this.activity);


        // The title and description always come from the item, never from the result.
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the info view, with artist, album and year set to empty
        // strings so values from an earlier track are not shown.
        if(result!=null)
        {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio487154.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio487154.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
