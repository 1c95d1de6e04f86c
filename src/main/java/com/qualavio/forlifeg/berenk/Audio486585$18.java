package com.qualavio.forlifeg.berenk;

final class Audio486585$18
implements Runnable
{
	final Audio486569 owner;
	final AudioItem item;

	Audio486585$18(Audio486569 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fills the same info fields as Audio486585$17, but with no track data, so every tag
		// field is left blank.
		owner.removeDialog(3);
		owner.trackTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
