/*
 * Listener for a metadata fetch. A result is passed with its item to showTrackInfo, and on error
 * the HTML is kept in lastBad7Html only for status codes -3 and -1.
 */
package com.ZennoNix;

final class TrackFetchCallback implements MetadataFetchTask.FetchListener {
    final AudioItem		item;
    final Audio487197	audio;
    
    TrackFetchCallback( final Audio487197 audio, final AudioItem item ) { super(); this.audio = audio; this.item = item; }

    @Override
    public final void onMetadataFetched( final TrackMetadata metadata ) {
        audio.showTrackInfo( item, metadata );
    }

    @Override
    public final void onFetchError( final String html, final int status ) {
        if(( status == -3 ) || ( status == -1 )) audio.lastBad7Html = html;
    }
        
}
