package com.qualavio.forlifeg.berenk;

final class Audio486585$17
implements MetadataListener
{
	final Audio486585 owner;
	final AudioItem item;

	Audio486585$17(Audio486585 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio486585.access$5300(owner);
		owner.infoPath = item.path;
		// A null trackInfo leaves title, artist and album blank. The comment field is always
		// cleared.
		if (trackInfo != null)
		{
			owner.infoTitle = trackInfo.title;
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
		}
		else
		{
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoType = item.type;
		Audio486585.access$5100(owner);
		// The flag is set before showDialog(2) is called.
		owner.infoDialogRequested = true;
		Audio486585.access$5500(owner);
		owner.showDialog(2);
	}
}
