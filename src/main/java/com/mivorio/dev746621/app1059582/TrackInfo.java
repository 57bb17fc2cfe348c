package com.mivorio.dev746621.app1059582;

/** A file's tags as the track-info dialog shows them; any of them may be null. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
