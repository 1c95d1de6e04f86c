/*
 * Dismisses dialog 3 and clears the activity's pending track task and item. It copies the item's
 * title and description into the track-info fields, resets the scroll position and opens dialog 2.
 */
package com.qualavio.forlifeg.berenk;

/**
 * Used when no metadata is available: all tag fields are blank.
 */
final class Audio486559$18 implements Runnable {

	// - Constructors
	Audio486559$18(final Audio486569 audio_activity, final AudioItem audio_item) {
		this.audio = audio_activity;
		this.item = audio_item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is already true by the time dialog 2 is requested.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	// - Member variables
	final Audio486569 audio;
	final AudioItem item;
}
