package com.qualavio.forlifeg.berenk;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio486569 owner;

    AudioTrackInfoErrorRunnable(Audio486569 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
