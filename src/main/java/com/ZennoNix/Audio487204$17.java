/*
 * Fills the activity's track-info fields from a TrackInfo and opens dialog 2 after removing dialog
 * 3. With null info, artist, album and year are blank. The title and description always come from
 * the item, and shoutcast is cleared. The fields are set before refreshTrackInfoViews so the views
 * show the new values.
 */
package com.ZennoNix;

final class Audio487204$17
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	Audio487204$17(Audio487204 audio487204, AudioItem audioitem)
	{
		activity = audio487204;
		item = audioitem;
	}

	final Audio487204 activity;
	final AudioItem item;
}
