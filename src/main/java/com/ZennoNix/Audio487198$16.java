/*
 * Receives the result of one item's metadata fetch, passing the metadata to the outer screen's
 * track-info display and keeping selected status messages.
 */
package com.ZennoNix;

final class Audio487198$16 implements MetadataFetchTask.FetchListener {
	final Audio487198 outer;
	final AudioItem item;

	Audio487198$16(Audio487198 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		Audio487198.showTrackInfo(outer, item, metadata);
	}

	@Override
	public final void onFetchStatus(String message,
	                                     int resultCode) {
		// Keeps the message for result codes -3 and -1.
		if (resultCode == -3 || resultCode == -1) {
			// Other result codes leave the earlier stored message unchanged.
			outer.lastBad7Html = message;
		}
	}
}
