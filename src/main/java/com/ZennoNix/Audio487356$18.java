/*
 * Fills the activity's info fields from the item alone, leaving artist, album, year and comment
 * empty, then removes dialog 3 and shows dialog 2.
 */
package com.ZennoNix;

final class Audio487356$18 implements Runnable
{					
	final Audio487356 activity;
	final AudioItem item;
	
	Audio487356$18(Audio487356 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	
@Override
public final void run() {
	
	activity.removeDialog(3);

	Audio487356.hideInfoProgress(activity);			
	// refreshInfoState runs here, before showingTrackInfo is set to true.
	Audio487356.refreshInfoState(activity);

	activity.infoTitle = item.title;
	activity.infoArtist = "";
	activity.infoAlbum = "";
	activity.infoYear = "";
	activity.infoComment = "";
	activity.infoDescription = item.description;

	Audio487356.prepareTrackInfo(activity);
	activity.showingTrackInfo = true;

	activity.showDialog(2);
}

}
