package com.mivorio.dev746621.app1059582;

final class Audio617190$16
	implements MetadataLoader.ListenerCallback
{

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		this$0.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch(code)
		{
		// Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = html;

		default:
			break;
		}
	}

	Audio617190$16(Audio617190 audio617190, AudioItem audioitem)
	{
		super();
		this$0 = audio617190;
		item = audioitem;
	}

	final Audio617190 this$0;
	final AudioItem item;
}
