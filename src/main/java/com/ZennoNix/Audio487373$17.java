/*
 * When track info arrives for one AudioItem, it replaces dialog 3 and the loading dialog with
 * dialog 2, filled from the item and the TrackInfo.
 */
package com.ZennoNix;

// Referenced classes of package com.ZennoNix:
//            Audio487373, AudioItem, TrackInfo, TrackInfoListener

final class Audio487373$17 implements TrackInfoListener {
	final AudioItem item;
	final Audio487373 this$0;

	Audio487373$17(Audio487373 audio487373, AudioItem audioitem) {
		this$0 = audio487373;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio487373.dismissLoadingDialog(this$0);
		this$0.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank; the title
		// and description always come from the item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.bindTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfo();
		this$0.showDialog(2);
	}
}
