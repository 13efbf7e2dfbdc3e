/*
 * Opens the track-info dialog with only the item's title and description and every other field
 * blank. Unlike Audio487204$17, prepareTrackInfoDialog runs here before the fields are filled.
 */
package com.ZennoNix;

final class Audio487204$18
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio487204$18(Audio487204 audio487204, AudioItem audioitem)
	{
		activity = audio487204;
		item = audioitem;
	}

	final Audio487204 activity;
	final AudioItem item;
}
