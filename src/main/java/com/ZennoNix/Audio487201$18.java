/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking every other
 * track-info field after removing dialog 3.
 */
package com.ZennoNix;

final class Audio487201$18
  implements Runnable
{
  final Audio487201 activity;
  final AudioItem item;

  Audio487201$18(Audio487201 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio487201.resetTrackInfoState(this.activity);
    // Runs before the fields are filled and bound, and showingTrackInfo is set before
    // showDialog(2).
    Audio487201.prepareTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio487201.bindTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
