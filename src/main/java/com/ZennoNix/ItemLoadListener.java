package com.ZennoNix;

final class ItemLoadListener implements MetadataFetcher.FetchListener
{
	final Audio487403 owner;
	final AudioItem item;

	ItemLoadListener(Audio487403 o, AudioItem i)
	{
		owner = o;
		item = i;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		owner.audioItemFetchSucceeded(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -1 and -3 keep the returned HTML. All other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.lastBadHtml = html;
		}
	}
}
