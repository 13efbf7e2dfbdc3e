/*
 * Receives the outcome of a track load for the activity: on success it shows the track-info dialog
 * for the item, and on failure codes -3 or -1 it stores the returned HTML in lastBadHtml.
 */
package com.ZennoNix;

final class Audio487201$16
  implements TrackLoader.ResultListener
{
  final Audio487201 activity;
  final AudioItem item;

  Audio487201$16(Audio487201 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onFailure(String html, int code)
  {
    // All other failure codes are ignored, leaving lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audio487201.showTrackInfoDialog(this.activity, this.item, result);
  }
}
