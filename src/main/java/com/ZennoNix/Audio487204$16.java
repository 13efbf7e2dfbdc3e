/*
 * Listens for a metadata fetch for one AudioItem: a successful fetch shows the item's metadata on
 * the activity, and on an error only response codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.ZennoNix;

final class Audio487204$16
	implements MetadataFetchTask.FetchListener
{

	@Override
	public final void onFetched(TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onFetchError(String html, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
			activity.lastBadHtml = html;
	}

	Audio487204$16(Audio487204 audio487204, AudioItem audioitem)
	{
		activity = audio487204;
		item = audioitem;
	}

	final Audio487204 activity;
	final AudioItem item;
}
