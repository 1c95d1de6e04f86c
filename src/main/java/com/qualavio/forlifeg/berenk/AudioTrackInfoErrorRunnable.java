/*
 * Closes dialog 3 on the owner and shows a long toast saying that track info could not be fetched.
 */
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
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
