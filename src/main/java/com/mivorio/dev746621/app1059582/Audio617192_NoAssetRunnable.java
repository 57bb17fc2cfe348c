package com.mivorio.dev746621.app1059582;

/**
 * Opens dialog 2 with only the item's title and description. Every other info field is blanked.
 */
final class Audio617192_NoAssetRunnable
  implements Runnable
{
  final Audio617192 audio;
  final AudioItem item;

  Audio617192_NoAssetRunnable(Audio617192 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.updateProgressDialog();
    this.audio.dismissPreparingDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackTitle();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
