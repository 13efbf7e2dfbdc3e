/*
 * Receives the metadata fetch for one AudioItem: a result opens the track info dialog on the outer
 * Audio487373, and error code -3 or -1 stores the returned HTML in lastBadHtml.
 */
package com.ZennoNix;

// Referenced classes of package com.ZennoNix:
//            Audio487373, MetadataFetchTask, AudioItem, TrackMetadata

final class Audio487373$16 implements MetadataFetchTask.FetchListener {
	final AudioItem item;
	final Audio487373 this$0;

	Audio487373$16(Audio487373 audio487373, AudioItem audioitem) {
		this$0 = audio487373;
		item = audioitem;
	}

	@Override
	public final void onError(String bad_html, int error_code) {
		if (error_code == -3 || error_code == -1) {
			this$0.lastBadHtml = bad_html;
		}
	}

	@Override
	public final void onResult(TrackMetadata md) {
		this$0.showTrackInfoDialog(item, md);
	}
}
