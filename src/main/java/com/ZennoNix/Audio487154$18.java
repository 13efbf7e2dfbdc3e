/*
 * Shows track info for an item without any looked-up metadata: artist, album, year and shoutcast
 * are cleared, and only the item's title and description are filled in.
 */
package com.ZennoNix;

final class ShowTrackInfoTask
    implements Runnable
{

    ShowTrackInfoTask(Audio487154 a_track, AudioItem a_item)
    {
        this.activity = a_track;
        this.item = a_item;
    }
    final Audio487154 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 is removed here, before the fields are set and dialog 2 is shown.
        activity.removeDialog(3);
        Audio487154.access$5300(activity);
        Audio487154.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio487154.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
