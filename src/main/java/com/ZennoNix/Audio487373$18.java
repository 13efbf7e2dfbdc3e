/*
 * Shows dialog 2 with only the item's title and description after clearing dialog 3 and the
 * loading dialog, leaving artist, album, year and trackInfoShoutcast empty.
 */
package com.ZennoNix;

// Referenced classes of package com.ZennoNix:
//            Audio487373, AudioItem

final class Audio487373$18 implements Runnable {
	final AudioItem item;
	final Audio487373 this$0;

	Audio487373$18(Audio487373 audio487373, AudioItem audioitem) {
		this$0 = audio487373;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio487373.dismissLoadingDialog(this$0);
		// prepareTrackInfo runs before the fields are set here, whereas Audio487373$17 calls it
		// after binding them.
		this$0.prepareTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.bindTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
