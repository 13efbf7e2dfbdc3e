/*
 * A Runnable that opens the track info dialog for an item using only the item's own title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.ZennoNix;

final class ShowTrackInfoRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio487366 outer;

	ShowTrackInfoRunnable(Audio487366 a, AudioItem it)
	{
		outer = a;
		item = it;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
