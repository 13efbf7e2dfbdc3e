/*
 * Track info callback for one AudioItem: it clears the old info, fills the info fields from the
 * item and the returned TrackInfo, marks info as showing, refreshes it, and replaces dialog 3 with
 * dialog 2.
 */
package com.ZennoNix;

final class Audio487208$17
  implements TrackInfoListener
{
  final Audio487208 audio;
  final AudioItem item;

  Audio487208$17(Audio487208 paramAudio487208, AudioItem paramAudioItem) {
    this.audio = paramAudio487208;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {

	  this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.audio.infoArtist = paramTrackInfo.artist;
      this.audio.infoAlbum = paramTrackInfo.album;
      this.audio.infoYear = paramTrackInfo.year;
    }
    else
    {
      // A null TrackInfo still opens dialog 2, with empty artist, album and year and the item's
      // own title and path.
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    
    this.audio.fillTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.refreshTrackInfo();
    this.audio.showDialog(2);
  }
}
