package com.mivorio.dev746621.app1059582;

final class Audio617190$17
	implements DialogCallback
{

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first, and dialog 2 is shown only after every field and view is
		// updated.
		this$0.removeDialog(3);
		this$0.updateProgressDialog();
		this$0.trackTitle = item.title;
		// A null trackinfo blanks artist, album and year so the previous track's values are not
		// shown.
		if(trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackTitle();
		this$0.showingTrackInfo = true;
		this$0.dismissPreparingDialog();
		this$0.showDialog(2);
	}

	Audio617190$17(Audio617190 audio617190, AudioItem audioitem)
	{
		super();
		this$0 = audio617190;
		item = audioitem;
	}

	final Audio617190 this$0;
	final AudioItem item;
}
