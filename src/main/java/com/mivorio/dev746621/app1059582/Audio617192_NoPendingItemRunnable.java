/*
 * Removes the pending track-info progress dialog and shows a long toast saying the track
 * information could not be fetched.
 */
package com.mivorio.dev746621.app1059582;

import android.widget.Toast;

final class Audio617192_NoPendingItemRunnable
  implements Runnable
{
  final Audio617192 audio;

  Audio617192_NoPendingItemRunnable(Audio617192 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio617194.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
