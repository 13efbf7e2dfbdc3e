package com.ZennoNix;

final class TrackLoadListener implements MetadataFetchTask.FetchListener {

	final Audio487348 outer;

	final AudioItem replacementItem;

	TrackLoadListener
		( Audio487348 outer, AudioItem replacementItem )
	{
		this.outer = outer;
		this.replacementItem = replacementItem;
	}

	@Override
    public final void onFetched( TrackMetadata trackInfo ) {
		outer.showTrackInfo( replacementItem, trackInfo );
	}

	/**
	 * Only result codes -3 and -1 store the url in lastBadHtml. Other codes are ignored.
	 */
	@Override
	public final void onError(String url, int resultCode) {
		// Remember the url for result codes -3 and -1
		if( resultCode == -3
				|| resultCode == -1 ) {
			outer.lastBadHtml = url;
		}
	}

}
