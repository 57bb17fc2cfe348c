package com.mivorio.dev746621.app1059582;

final class Audio617190$18
	implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The lookup is cleared and dialog 3 dismissed before the fields are filled and before
		// showingTrackInfo becomes true. Only the title and description come from the item.
		this$0.updateProgressDialog();
		this$0.dismissPreparingDialog();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackTitle();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio617190$18(Audio617190 audio617190, AudioItem audioitem)
	{
		super();
		this$0 = audio617190;
		item = audioitem;
	}

	final Audio617190 this$0;
	final AudioItem item;
}
