/*
 * Handles the result of a metadata lookup for one item. It removes dialog 3, clears the activity's
 * pending task and item, fills the track info fields from the item and the result, then shows
 * dialog 2.
 */
package com.qualavio.forlifeg.berenk;

final class Audio486586$17 implements MetadataListener {
	final Audio486569 activity;
	final AudioItem item;
	
	Audio486586$17(Audio486569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
