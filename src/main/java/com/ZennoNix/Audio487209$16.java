package com.ZennoNix;

/**
 * Listener for the metadata fetch of one item in the activity.
 */
final class Audio487209$16 implements MetadataFetchTask.FetchListener {
	final Audio487209 activity;
	final AudioItem item;

	Audio487209$16(Audio487209 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String htmlContent, int errCode) {
		// Only codes -3 and -1 keep the returned HTML. Other errors are ignored.
		if ((errCode == -3) ||
				(errCode == -1)) {
			activity.lastBadHtml = htmlContent;
		}
	}
}
