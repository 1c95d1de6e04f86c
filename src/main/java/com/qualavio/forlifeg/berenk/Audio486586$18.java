/*
 * Fills the track info without any lookup result and shows dialog 2. It uses only the item's title
 * and description and sets the artist, album, year and shoutcast fields to empty strings.
 */
package com.qualavio.forlifeg.berenk;

final class Audio486586$18 implements Runnable {
	final Audio486569 activity;
	final AudioItem item;
	
	Audio486586$18(Audio486569 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The saved scroll offset is reset so the new item's info starts at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
