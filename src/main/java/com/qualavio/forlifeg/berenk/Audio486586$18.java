package com.qualavio.forlifeg.berenk;

/**
 * Same display as the metadata listener, but artist, album and year are always blank. Title and
 * description come from the item.
 */
final class Audio486586$18 implements Runnable {
	final Audio486586 activity;
	final AudioItem item;
	
	Audio486586$18(Audio486586 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio486586.access$5300(this.activity);
		Audio486586.access$5500(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio486586.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
