/*
 * Closes dialog 3 and the preparing dialog and clears the pending lookup before any field is set,
 * then fills the track info fields from the item and opens dialog 2.
 */
package com.mivorio.dev746621.app1059582;

/**
 * Opens dialog 2 with only the item's title and description. Every other info field is blanked.
 */
final class Audio617193_NoAssetRunnable
  implements Runnable
{
  final Audio617193 audio;
  final AudioItem item;

  Audio617193_NoAssetRunnable(Audio617193 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio617194.DIALOG_GETTING_TRACK_INFO);
    this.audio.clearTrackInfoTask();
    this.audio.dismissPreparingDialog();
    // Blanks rather than skips these fields, so values from an earlier track never show.
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio617194.DIALOG_TRACK_INFO);
  }
}
