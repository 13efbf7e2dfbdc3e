/*
 * Receives fetched track info for an item and shows it in the track info dialog: title and
 * description come from the item, artist, album and year from the info, or empty strings when the
 * info is null.
 */
package com.ZennoNix;

final class TrackInfoDialogListener
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio487366 outer;

	TrackInfoDialogListener(Audio487366 a, AudioItem it)
	{
		outer = a;
		item = it;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;

		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}

		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfoFields();
		outer.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are filled, whereas ShowTrackInfoRunnable
		// prepares it first.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
