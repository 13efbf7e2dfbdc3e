/*
 * Passes a fetched TrackMetadata for one AudioItem to Audio487200.access$3300. On error code -3 or
 * -1 it keeps the returned text in lastBadHtml.
 */
package com.ZennoNix;

final class Audio487200$16 implements
		MetadataFetchTask.FetchListener {
	final Audio487200 audio;
	final AudioItem item;
	Audio487200$16(Audio487200 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(
			TrackMetadata trackMetadata) {
		Audio487200.access$3300(
				audio, item, trackMetadata);
	}

	@Override
	public final void onFetchError(String json,
			int errorCode) {
		// Other error codes are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			audio.lastBadHtml = json;
		}
	}
}
