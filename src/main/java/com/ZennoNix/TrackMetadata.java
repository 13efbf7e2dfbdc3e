package com.ZennoNix;

/**
 * A live stream's status as a SHOUTcast server reports it on its {@code 7.html} page: current
 * listeners, stream status (non-zero means online), peak, maximum and unique listeners, bitrate
 * and the title now playing. {@link #empty()} is the one instance that stands for "no status".
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title now playing; never null, empty when the server reports none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
