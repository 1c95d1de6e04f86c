/*
 * Ends a failed track info request by closing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.qualavio.forlifeg.berenk;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio486569 audio;

  TrackInfoErrorRunnable(Audio486569 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
