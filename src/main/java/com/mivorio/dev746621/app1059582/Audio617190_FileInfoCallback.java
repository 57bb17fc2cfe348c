/*
 * Takes the outcome of a track-info lookup: removes dialog 3, clears the lookup task, fills the
 * screen's track fields and shows dialog 2. Title and description always come from the item,
 * artist, album and year from the lookup, and the shoutcast field is always blanked.
 */
package com.mivorio.dev746621.app1059582;

final class Audio617190_FileInfoCallback
	implements DialogCallback
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year so the previous track's values are not
		// shown.
		if(trackInfo != null)
		{
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.dismissPreparingDialog();
		audio.showDialog(2);
	}

	Audio617190_FileInfoCallback(Audio617190 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio617190 audio;
	final AudioItem item;
}
