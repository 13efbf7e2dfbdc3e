/*
 * Closes dialog 3 on the owner, calls two owner helpers, fills its track-info fields with the
 * track's title and description and clears the rest, calls another helper, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ZennoNix;

final class Audio487196$18
    implements Runnable
{
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio487196.access$5300(owner);
        Audio487196.access$5500(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio487196.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
    final Audio487196 owner;
    final AudioItem track;

    Audio487196$18(Audio487196 this$0, AudioItem audioitem)
    {
        super();
        owner = this$0;
        track = audioitem;
    }
}
