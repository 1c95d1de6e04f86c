/*
 * Failure path for a track info request: it removes dialog 3 and shows a long toast on the
 * activity.
 */
package com.qualavio.forlifeg.berenk;

import android.widget.Toast;

final class Audio486586$19 implements Runnable {
	final Audio486569 activity;

	Audio486586$19(Audio486569 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
