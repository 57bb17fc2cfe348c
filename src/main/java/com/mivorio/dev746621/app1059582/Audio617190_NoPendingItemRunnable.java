/*
 * Removes dialog 3 and shows a long toast that track info is unavailable; no track field or dialog
 * 2 is touched.
 */
package com.mivorio.dev746621.app1059582;

import android.widget.Toast;

final class Audio617190_NoPendingItemRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio617190_NoPendingItemRunnable(Audio617190 audio)
	{
		this.audio = audio;
	}

	final Audio617190 audio;
}
