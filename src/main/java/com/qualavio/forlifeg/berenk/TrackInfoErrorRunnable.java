package com.qualavio.forlifeg.berenk;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio486569 audio;

  TrackInfoErrorRunnable(Audio486569 paramAudio486587)
  {
    this.audio = paramAudio486587;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
    Toast localToast = Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1);
    localToast.show();
  }
}
