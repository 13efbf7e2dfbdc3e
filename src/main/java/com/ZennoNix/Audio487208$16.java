/*
 * Fetch listener bound to one Audio487208 and one AudioItem: fetched metadata is applied to that
 * item, and some status messages are stored in the screen's fetchMessage field.
 */
package com.ZennoNix;

final class Audio487208$16
  implements MetadataFetchTask.FetchListener
{
  final Audio487208 audio;
  final AudioItem item;

  Audio487208$16(Audio487208 paramAudio487208, AudioItem paramAudioItem) {
    this.audio = paramAudio487208;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataFetched(TrackMetadata paramTrackMetadata) {

	this.audio.applyTrackMetadata(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onFetchStatus(String paramString, int paramInt) 
  {
    // only codes -3 and -1 keep the message
    if (paramInt != -3) { 
    	
    	if (paramInt != -1) { 
        	
    		return;
        	}
      }
      // Any other code returns early, so the last kept message stays in place.
      this.audio.fetchMessage = paramString; 
  }

}
