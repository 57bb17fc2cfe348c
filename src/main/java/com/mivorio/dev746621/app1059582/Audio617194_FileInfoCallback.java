/*
 * Handles a finished track-info lookup for one audio item: it closes the waiting dialog, clears
 * the pending task, copies title and description from the item and artist, album and year from the
 * result onto the player, then shows the track-info dialog.
 */
package com.mivorio.dev746621.app1059582;

final class Audio617194_FileInfoCallback implements DialogCallback {
    final Audio617194 audio;
    final AudioItem item;

    Audio617194_FileInfoCallback(Audio617194 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio617194.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfoTask();

        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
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
