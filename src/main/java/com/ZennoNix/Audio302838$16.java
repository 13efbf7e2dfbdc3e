/*
 * Relays a track load's outcome to its owner, passing results on with the stored item and keeping
 * the error HTML for some states.
 */
package com.ZennoNix;

final class Audio302838$16 implements TrackLoader.ResultListener {
	final Audio302838 owner;
	final AudioItem item;

	Audio302838$16(Audio302838 audio302838, AudioItem item) {
		owner = audio302838;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		Audio302838.access$3300(owner, item, result);
	}

	@Override
	public final void onError(String errorHtml, int stateId) {
		// Other state ids leave lastBadHtml as it was.
		if ((stateId == -3) || (stateId == -1))
			owner.lastBadHtml = errorHtml;
	}
}
