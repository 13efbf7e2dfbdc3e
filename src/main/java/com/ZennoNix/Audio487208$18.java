/*
 * Runnable that opens the track info dialog for one AudioItem using only its title and path,
 * leaving artist, album, year and comment empty.
 */
package com.ZennoNix;

final class Audio487208$18
  implements Runnable
{
  final Audio487208 audio;
  final AudioItem item;

  Audio487208$18(Audio487208 paramAudio487208, AudioItem paramAudioItem) {
    this.audio = paramAudio487208;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {

	  this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      // Unlike the TrackInfoListener path, refreshTrackInfo runs here before the fields are
      // filled, not after.
      this.audio.refreshTrackInfo();
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
      this.audio.infoComment = "";
      this.audio.infoPath = this.item.path;
      this.audio.fillTrackInfo();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
  }
}
