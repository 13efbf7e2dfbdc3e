/*
 * Hands fetched metadata for one item to the activity, and on error keeps the returned text only
 * for two error codes.
 */
package com.ZennoNix;

final class TrackLoadListener
	implements MetadataFetchTask.FetchListener
{
	final Audio487366 outer;
	private final AudioItem item;

	TrackLoadListener(Audio487366 a, AudioItem item)
	{
		outer = a;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata)
	{
		outer.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String html, int excType)
	{
		// only these error codes keep the returned text
		if (excType == -3 || excType == -1)
		{
			// Any other code leaves the earlier lastHtml untouched.
			outer.lastHtml = html;
		}
	}
}
