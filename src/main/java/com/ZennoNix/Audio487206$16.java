package com.ZennoNix;

final class Audio487206$16 implements MetadataFetchTask.FetchListener {
	final AudioItem item;
	final Audio487206 audio;

	Audio487206$16(Audio487206 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata meta) {
		audio.showTrackInfo(item, meta);
	}

	@Override
	public final void onFetchError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
