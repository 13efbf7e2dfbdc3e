package com.ZennoNix;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio487403 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio487403 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the dialog from the item's own title and description. The fetched fields are
		// blanked.
		owner.removeDialog(3);
		owner.clearLeftoverInfoIfNeeded();
		owner.setRestartWithTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.clearTrackInfoIfReplacing();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
