package com.qualavio.forlifeg.berenk;

final class Audio486585$18
implements Runnable
{
	final Audio486585 owner;
	final AudioItem item;

	Audio486585$18(Audio486585 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Fills the same info fields as Audio486585$17, but with no track data, so every text
		// field is left blank.
		owner.removeDialog(3);
		Audio486585.access$5300(owner);
		Audio486585.access$5500(owner);
		owner.infoPath = item.path;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoType = item.type;
		Audio486585.access$5100(owner);
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}
}
