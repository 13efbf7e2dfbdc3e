/*
 * Metadata fetch callback for one audio item: on success it shows that item's track info, and on
 * error code -3 or -1 it keeps the returned HTML.
 */
package com.ZennoNix;

final class Audio487369$16 implements MetadataFetchTask.FetchListener {
	final Audio487369 audio;
	final AudioItem item;

	Audio487369$16(Audio487369 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			audio.lastHtml = html;
		}
	}
}
