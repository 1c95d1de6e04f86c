/*
 * Runs when track info can't be obtained: closes dialog 3 and shows a long toast with the failure
 * message.
 */
package com.qualavio.forlifeg.berenk;

import android.widget.Toast;

final class Audio486585$19
implements Runnable
{
	final Audio486569 owner;

	Audio486585$19(Audio486569 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
