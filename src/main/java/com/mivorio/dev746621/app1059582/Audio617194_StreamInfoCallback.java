/*
 * Links a metadata loader to the player for one audio item: metadata goes to showTrackInfo
 * together with that item, and errors go to onError.
 */
package com.mivorio.dev746621.app1059582;

final class Audio617194_StreamInfoCallback implements MetadataLoader.ListenerCallback {
    final Audio617194 audio;
    final AudioItem item;

    Audio617194_StreamInfoCallback(Audio617194 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only errors -1 and -3 keep the stream uri in lastBadHtml. Every other code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
              // Each matching error overwrites lastBadHtml, so it keeps only the latest such URI.
              this.audio.lastBadHtml = uri;
              break;
        }
    }
}
