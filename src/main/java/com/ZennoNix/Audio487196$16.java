package com.ZennoNix;

final class Audio487196$16
    implements MetadataFetchTask.FetchListener
{
    
    @Override
    public final void onMetadataFetched(TrackMetadata result)
    {
        Audio487196.access$3300(owner, track, result);
    }
    
    @Override
    public final void onFetchFailed(String dataStr, int responseCode)
    {
    	// Only responses -3 and -1 keep the raw data, in owner.lastBadHtml; other failures are
    	// dropped.
    	if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = dataStr;
        }
    }
    
    final Audio487196 owner;
    final AudioItem track;
    
    Audio487196$16(Audio487196 this$0, AudioItem audioitem)
    {
        super();
        owner = this$0;
        track = audioitem;
        	
    }
}
