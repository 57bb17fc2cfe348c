/*
 * Shows the track-info dialog for an item without looking anything up, filling title and
 * description from the item and leaving artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev746621.app1059582;

final class Audio617194_NoAssetRunnable implements Runnable {
    final Audio617194 audio;
    final AudioItem item;

    Audio617194_NoAssetRunnable(Audio617194 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio617194.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfoTask();
        // Unlike the file callback, the preparing dialog is dismissed before any field is set.
        this.audio.dismissPreparingDialog();
        // These fields match the null branch of Audio617194_FileInfoCallback.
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
