package com.qualavio.forlifeg.berenk;

final class Audio486586$17 implements MetadataListener {
	final Audio486586 activity;
	final AudioItem item;
	
	Audio486586$17(Audio486586 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		// Dismisses dialog 3, fills the track fields, then shows dialog 2 once showingTrackInfo is
		// set.
		this.activity.removeDialog(3);
		Audio486586.access$5300(this.activity);
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		} else {
			// Blanked so that null metadata does not leave the previous track's values on screen.
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}

		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		Audio486586.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio486586.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
