package com.ZennoNix;

final class TrackInfoCallback implements TrackInfoListener
{
		final Audio487403 owner;
		final AudioItem item;
		
		TrackInfoCallback(Audio487403 o, AudioItem i)
		{
			owner = o;
			item = i;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Leftovers are cleared before new values are set. showingTrackInfo is set before the
			// dialog opens.
			owner.removeDialog(3);
			owner.clearLeftoverInfoIfNeeded();
			owner.trackInfoTitle = item.title;
			if (trackInfo != null)
			{
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			}
			else
			{
				// Empty strings stop the dialog from showing the previous track's artist, album
				// and year.
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.clearTrackInfoIfReplacing();
			owner.showingTrackInfo = true;
			owner.setRestartWithTrackInfo();
			owner.showDialog(2);
		}
}
