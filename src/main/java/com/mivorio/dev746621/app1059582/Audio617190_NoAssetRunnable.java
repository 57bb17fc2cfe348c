package com.mivorio.dev746621.app1059582;

final class Audio617190_NoAssetRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The lookup is cleared and dialog 3 dismissed before the fields are filled and before
		// showingTrackInfo becomes true. Only the title and description come from the item.
		audio.clearTrackInfoTask();
		audio.dismissPreparingDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio617190_NoAssetRunnable(Audio617190 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio617190 audio;
	final AudioItem item;
}
