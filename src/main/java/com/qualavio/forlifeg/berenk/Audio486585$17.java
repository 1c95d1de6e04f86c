/*
 * When tag metadata for one item arrives, closes dialog 3, fills the activity's track info fields
 * from the item and the tags, then opens dialog 2.
 */
package com.qualavio.forlifeg.berenk;

final class Audio486585$17
implements MetadataListener
{
	final Audio486569 owner;
	final AudioItem item;

	Audio486585$17(Audio486569 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		// The task and pending item are cleared before any field is set, so the activity no longer
		// holds this finished request.
		owner.trackTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank. The comment field is always
		// cleared.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
