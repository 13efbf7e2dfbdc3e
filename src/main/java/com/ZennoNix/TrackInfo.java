package com.ZennoNix;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as its file holds them: artist, album and year, each null where the file has
 * none. The title shown stays the playlist item's own.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
