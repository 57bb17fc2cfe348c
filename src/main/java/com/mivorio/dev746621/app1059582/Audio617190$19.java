package com.mivorio.dev746621.app1059582;

import android.widget.Toast;

final class Audio617190$19
	implements Runnable
{

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio617190$19(Audio617190 audio617190)
	{
		super();
		this$0 = audio617190;
	}

	final Audio617190 this$0;
}
