/*
 * Callback for fetched track info that removes dialog 3, resets the activity's track-info fields
 * and fills them from the item and result, then shows dialog 2.
 */
package com.ZennoNix;

final class Audio487201$17
  implements TrackInfoListener
{
  final Audio487201 activity;
  final AudioItem item;

  Audio487201$17(Audio487201 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio487201.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with blank artist, album and year; the title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio487201.bindTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // Runs after the views are bound with the new values and before showDialog.
    Audio487201.prepareTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
