package com.qualavio.forlifeg.berenk;

final class Audio486585$16
implements TrackLoader.OnPlaylistListener
{
	final Audio486585 owner;
	final AudioItem item;

	Audio486585$16(Audio486585 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackData trackData)
	{
		Audio486585.access$3300(owner, item, trackData);
	}

	@Override
	public final void onStatus(String msg, int status)
	{
		// Only statuses -3 and -1 store the message as the owner's error message; all other
		// statuses are ignored.
		switch (status)
		{
		case -3: 
		case -1: 
			owner.errorMessage = msg;
			return;
		}
	}
}
