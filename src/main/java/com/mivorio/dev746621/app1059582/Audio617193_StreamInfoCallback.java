package com.mivorio.dev746621.app1059582;

/**
 * Forwards stream metadata for one item to its screen. Errors never reach it.
 */
final class Audio617193_StreamInfoCallback
  implements MetadataLoader.ListenerCallback
{
  final Audio617193 audio;
  final AudioItem item;

  Audio617193_StreamInfoCallback(Audio617193 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only error codes -3 and -1 keep the stream uri
    switch (code)
    {
    // Code -2 and any unlisted code return early, so a previously stored uri stays in place.
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = uri;
  }
}
