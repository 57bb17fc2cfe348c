package com.mivorio.dev746621.app1059582;

final class Audio617190_StreamInfoCallback
	implements MetadataLoader.ListenerCallback
{

	@Override
	public final void onMetadata(StreamMetadata streamMetadata)
	{
		audio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		switch(code)
		{
		// Only codes -3 and -1 keep the stream uri in lastBadHtml. Every other code is ignored.
		case -3:
		case -1:
			audio.lastBadHtml = uri;

		default:
			break;
		}
	}

	Audio617190_StreamInfoCallback(Audio617190 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	final Audio617190 audio;
	final AudioItem item;
}
