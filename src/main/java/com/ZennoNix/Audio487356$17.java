/*
 * Handles a track-info result. It removes dialog 3 and hides progress, then copies the item's
 * title and description, plus artist, album and year from trackInfo, into the activity before
 * showing dialog 2.
 */
package com.ZennoNix;

final class Audio487356$17 implements TrackInfoListener
{		
	final Audio487356 activity;
	final AudioItem item;

	Audio487356$17(Audio487356 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		activity.removeDialog(3);

		Audio487356.hideInfoProgress(activity);

		activity.infoTitle = item.title;					

		// A null trackInfo still shows dialog 2, with artist, album and year set empty.
		if ( trackInfo != null ) 
		{				
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} 
		else 
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}					

		activity.infoComment = "";
		activity.infoDescription = item.description;

		Audio487356.prepareTrackInfo(activity);

		activity.showingTrackInfo = true;
		Audio487356.refreshInfoState(activity);


		activity.showDialog(2);

	}
}
