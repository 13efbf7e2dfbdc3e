/*
 * Passes a metadata fetch result for one AudioItem back to its Audio487169 instance.
 */
package com.ZennoNix;

final class Audio487169$16 implements MetadataFetchTask.FetchListener {
	final Audio487169 outer;
	final AudioItem item;

	Audio487169$16(Audio487169 audio, AudioItem aitem) {
		outer = audio;
		item = aitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio487169.access$3300(outer, item, metadata);
	}

	@Override
	public final void onFetchFailed(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML; other failures are ignored.
		if (error == -3 || error == -1) outer.lastBadHtml = html;
	}
}
