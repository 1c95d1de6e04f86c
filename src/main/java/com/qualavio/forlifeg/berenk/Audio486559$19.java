/*
 * Runnable that dismisses dialog 3 on the given activity, then shows a long toast saying track
 * information could not be obtained.
 */
package com.qualavio.forlifeg.berenk;

import android.widget.Toast;

final class Audio486559$19
	implements Runnable {

	// - Constructors
	Audio486559$19(final Audio486569 audio_activity) {
		this.audio = audio_activity;
	}

	// - Implement the track error-handler
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	// - Member variables
	final Audio486569 audio;
}
