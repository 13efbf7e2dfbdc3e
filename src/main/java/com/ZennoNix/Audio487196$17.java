package com.ZennoNix;

final class Audio487196$17
    implements TrackInfoListener
{
    
    @Override
    public final void onTrackInfoReceived(TrackInfo result)
    {
        // Dialog 3 is removed before the details are shown in dialog 2.
        owner.removeDialog(3);
        Audio487196.access$5300(owner);
        owner.trackInfoTitle = track.title;
        if (result != null)
        {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for these details.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio487196.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio487196.access$5500(owner);
        owner.showDialog(2);
    }
    
    final Audio487196 owner;
    final AudioItem track;
    
    Audio487196$17(Audio487196 this$0, AudioItem audioitem)
    {
        super();
        owner = this$0;
        track = audioitem;	
    }
}
