package com.mivorio.dev746621.app1059582;

import android.widget.Toast;

final class Audio617193_NoPendingItemRunnable
  implements Runnable
{
  final Audio617193 audio;

  Audio617193_NoPendingItemRunnable(Audio617193 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 2 never opens on this path. The toast uses the long duration.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
