package com.ZennoNix;

/**
 * Track information result callback.
 */
final class TrackResultListener implements ResultLoader.ResultListener {
	
	final Audio487210 owner;
	final AudioItem item;
	
	TrackResultListener(Audio487210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 keep the message in owner.lastBadHtml. Every other error is dropped
	 * without feedback.
	 */
	@Override
	public final void onError(String message, int statusCode) {
		// Keep the message for these two error codes
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = message;
		}
	}
	
}
