package com.mivorio.dev746621.app1059582;

/**
 * The status of a live stream, from its Shoutcast v1 status page: current listeners, stream status
 * (1 = up), peak, maximum and unique listeners, bitrate in kbps and the song title.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String title = "";

    /** The one instance that stands for "no status"; callers compare by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, "" when unknown. */
    String getTitle() {
        return title;
    }
}
