/*
 * When track information for an audio item finishes loading, fills the owning activity's
 * track-info fields from the item and the loaded data, then swaps the progress dialog for the
 * track-info dialog.
 */
package com.mivorio.dev746621.app1059582;

final class Audio617192_FileInfoCallback
  implements DialogCallback
{
  final Audio617192 audio;
  final AudioItem item;

  Audio617192_FileInfoCallback(Audio617192 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio617194.DIALOG_GETTING_TRACK_INFO);
    this.audio.clearTrackInfoTask();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so nothing from an
    // earlier track is left behind.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.resetTrackInfoScroll();
    this.audio.showingTrackInfo = true;
    this.audio.dismissPreparingDialog();
    this.audio.showDialog(Audio617194.DIALOG_TRACK_INFO);
  }
}
