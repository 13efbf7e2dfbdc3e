/*
 * Receives a metadata fetch result for one item. Fetched metadata goes with the captured activity
 * and item to Audio487356.onTrackMetadataFetched, and some errors leave their message on the
 * activity.
 */
package com.ZennoNix;

final class Audio487356$16 implements MetadataDownloader.FetchListener
{		
	final Audio487356 activity;
	final AudioItem item;

	Audio487356$16(Audio487356 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void onMetadataFetched( TrackMetadata metadata ) 
	{
		Audio487356.onTrackMetadataFetched(this.activity, this.item, metadata);

	}



	/**
	 * Only codes -3 and -1 store errorMessage in trackInfoError; any other code leaves it
	 * unchanged.
	 */
	@Override
	public final void onFetchError( String errorMessage, int errorCode ) 
	{

		// keep the message so it can be shown later
		if ( errorCode == -3 ) 
		{
			activity.trackInfoError = errorMessage;	

		}				
		else if ( errorCode == -1 ) 
		{
			activity.trackInfoError = errorMessage;	

		}
	}
}
