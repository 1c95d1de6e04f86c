/*
 * Forwards a successful playlist result for one item to the activity, which then shows its track
 * info.
 */
package com.qualavio.forlifeg.berenk;

final class Audio486585$16
implements HttpMetadataTask.PlaylistListener
{
	final Audio486569 owner;
	final AudioItem item;

	Audio486585$16(Audio486569 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onPlaylistLoaded(PlaylistResult trackData)
	{
		owner.showTrackInfo(item, trackData);
	}

	@Override
	public final void onPlaylistError(String msg, int status)
	{
		switch (status)
		{
		// Only statuses -3 and -1 keep the message as lastBadHtml; any other failure status is
		// ignored.
		case -3: 
		case -1: 
			owner.lastBadHtml = msg;
			return;
		}
	}
}
