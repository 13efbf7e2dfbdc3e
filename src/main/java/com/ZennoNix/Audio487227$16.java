/*
 * Relays a metadata fetch for one audio item to its Audio487227 owner, which shows the fetched
 * metadata with that item.
 */
package com.ZennoNix;

final class TrackFetchListener
implements MetadataFetchTask.FetchListener {

	final Audio487227 owner;
	final AudioItem audioItem;

	TrackFetchListener(Audio487227 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onFetched(TrackMetadata metadata) {
		owner.showTrackInfo(this.audioItem, metadata);
	}

	/**
	 * Keeps the received HTML when the fetch reports status -3 or -1.
	 */
	@Override
	public final void onFetchStatus(String html, int status) {
		// Other statuses leave the owner's lastBadHtml as it was.
		switch (status) { 
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

}
